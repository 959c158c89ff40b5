/*
 * Defines the shapes of stored purchase records and the external-storage file that holds them.
 * Info and PurchasedInfo are plain Models, so their public fields map to and from JSON by name
 * through Model's reflection. deletePurchaseFile removes the file at the path fixed when the class
 * loads.
 */
package com.renvivel.billing;

import android.os.Environment;

import com.renvivel.model.Model;

import java.io.File;
import java.util.ArrayList;

public class IabConfig {
    public static class Info extends Model{
        public String itemType;
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String token;
        public String signature;
    }

    public static class PurchasedInfo extends Model {
        /**
         * Starts empty, so JSON without an infoList key still yields an empty list: Model leaves a
         * field untouched when its key fails to read.
         */
        public ArrayList<Info> infoList=new ArrayList<Info>();
    }

    private static String purchaseFilePath = buildPurchaseFilePath();

    public static boolean hasPurchased = false;

    /**
     * Gives null if the storage directory cannot be queried.
     */
    private static String buildPurchaseFilePath() {
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplevendor/purchased.txt";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing file is ignored, because the result of delete is not checked.
     */
    public static void deletePurchaseFile() {
        try {
            File purchaseFile = new File(purchaseFilePath);
            purchaseFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
