/*
 * Supplies billing identifiers: the pro product id, chosen by the IAP id status preference, and a
 * generic key decoded from a string resource with XorCodec's default key.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import com.renvivel.billing.XorCodec;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class IapKeys {
    public static String getProProductId() {
        String id = "ymk_pro_version";
        // Status 1 or 2 swaps in one of the platform's static test product ids; any other value
        // keeps "ymk_pro_version".
        switch (IAPPreferences.getIapIdStatus()) {
            case 1:
                id = "android.test.cancel";
                break;
            case 2:
                id = "android.test.refunded";
                break;
        }
        return id;
    }

    public static String getGenericKey() {
        return XorCodec.decode(Globals.getInstance().getString(R.string.iap_key_generic), XorCodec.defaultKey);
    }
}
