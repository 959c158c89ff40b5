/*
 * Records one pop-up download event per construction: the operation's string, such as "login" for
 * LOG_IN, is passed with version "2" to buildVersionParams, and the result is added as common
 * parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

public class YMKPopupDownloadEvent extends BaseEvent {
    public enum Operation {
        SHOW ("show"),
        CONNECT_WITH_SOCIAL ("connect_with_social"),
        SIGN_UP ("sign_up"),
        CANCEL ("cancel"),
        LOG_IN ("login"),
        OTHERS ("others"),
        ;

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKPopupDownloadEvent(Operation op) {
        super("YMK_Popup_Download");
        addCommonParams(buildVersionParams("2", op.getName()));
    }
}
