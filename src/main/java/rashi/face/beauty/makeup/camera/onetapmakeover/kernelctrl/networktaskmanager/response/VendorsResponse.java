/*
 * Holds a vendor list reply that Gson fills reflectively; each vendor is a brand name and a luxury
 * flag read through getters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class VendorsResponse extends GsonBaseResponse {
    public List<Vendor> getVendors() {
        // A null list falls back to an empty one, so callers get a non-null, read-only list.
        if (vendors != null) {
            return Collections.unmodifiableList(vendors);
        } else {
            return Collections.emptyList();
        }
    }

    private final List<Vendor> vendors = Collections.emptyList();

    @TypeMarker
    public static final class Vendor {
        public String getBrand() {
            return brand;
        }

        public boolean isLuxury() {
            return luxury;
        }

        private final boolean luxury;
        private final String brand;

        /**
         * Gson's constructor; a vendor missing either key keeps an empty brand or a false luxury
         * flag.
         */
        Vendor() {
            brand = "";
            luxury = false;
        }
    }
}
