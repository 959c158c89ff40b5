/*
 * Builds a YMK_Upgrade_Notice event from a page, an operation and a times value, plus version "1".
 * Each enum supplies its lowercase text and the key that text is stored under.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class YMKUpgradeNoticeEvent extends BaseEvent{
    public enum Page{
        home("home"),
        others("others");
        private final String value;
        Page(@NonNull String value){
            this.value = value;
        }
        static final String getPageKey(){
            return "page";
        }
    }

    public enum Operation{
        show("show"),
        upgrade("upgrade"),
        cancel("cancel");
        private final String value;
        Operation(@NonNull String value){
            this.value = value;
        }
        String getValue(){
            return  value;
        }
        static final String getOperationKey(){
            return "operation";
        }
    }
    public YMKUpgradeNoticeEvent(@NonNull Page page,
                                 @NonNull Operation operation,
                                 @NonNull String times){
        super("YMK_Upgrade_Notice");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(Page.getPageKey(), page.value);
        params.put(Operation.getOperationKey(), operation.getValue());
        // times is passed through exactly as given, so the caller decides its formatting.
        params.put("times", times);
        addCommonParams(params);
    }

}
