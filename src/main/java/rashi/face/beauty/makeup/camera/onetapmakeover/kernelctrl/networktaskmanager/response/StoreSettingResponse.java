/*
 * Holds store settings bound from a reply: filter GUID lists under "result" and hidden SKUs under
 * "storeSetting". Both nested objects start non-null with empty lists, so each getter returns an
 * empty list when its key is absent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.json.TypeMarker;

import java.util.Collections;
import java.util.List;

@TypeMarker
public class StoreSettingResponse extends GsonBaseResponse {
    private final FilterSettings result = new FilterSettings();
    private final StoreSettings storeSetting = new StoreSettings();

    public List<String> getFilterGuids() {
        return result.filterGuids;
    }

    public List<String> getFilterHighResolutionGuids() {
        return result.filterHighResolutionGuids;
    }

    public List<HiddenSku> getHideSkus() {
        return storeSetting.hideSkus;
    }

    @TypeMarker
    private static final class StoreSettings {
        private final List<HiddenSku> hideSkus = Collections.emptyList();
    }

    @TypeMarker
    public static final class HiddenSku {
        public final String skuGUID;
        public final List<String> items;

        /**
         * Gives an empty GUID and an empty item list for any key an entry lacks.
         */
        private HiddenSku() {
            skuGUID = "";
            items = Collections.emptyList();
        }
    }

    @TypeMarker
    private static final class FilterSettings {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

}
