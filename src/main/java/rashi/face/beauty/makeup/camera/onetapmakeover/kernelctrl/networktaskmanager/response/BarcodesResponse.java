/*
 * Holds a barcode lookup reply that Gson fills reflectively: a message and a list of Barcode
 * entries, each with barcode, SKU, SKU item and type strings.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.json.TypeMarker;

@TypeMarker
@SuppressWarnings("unused") // Deserialized by Gson reflectively.
public class BarcodesResponse extends GsonBaseResponse {
    private final String message;

    public List<Barcode> getBarcodes() {
        return barcodes;
    }

    private final List<Barcode> barcodes;

    @TypeMarker
    @SuppressWarnings("unused") // Deserialized by Gson reflectively.
    public static final class Barcode {
        /**
         * Gson builds entries through this constructor, so any key missing from the JSON leaves an
         * empty string rather than null.
         */
        private Barcode() {
            barcode = "";
            skuGUID = "";
            skuItemGUID = "";
            type = "";
        }

        public final String barcode;

        public final String skuGUID;

        public final String skuItemGUID;

        public final String type;
    }

    public BarcodesResponse() {
        message = "";
        barcodes = Collections.emptyList();
    }
}
