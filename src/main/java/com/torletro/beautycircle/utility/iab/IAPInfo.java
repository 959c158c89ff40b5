/*
 * Purchase record model: a PurchaseInfo lists Info entries, each pairing a purchased SKU id with
 * its purchase time.
 */
package com.torletro.beautycircle.utility.iab;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class IAPInfo {
    private static final Object lock = new Object();

    public static class PurchaseInfo extends Model {
        public ArrayList<Info> purchaseList;

        public static class Info extends Model {
            public long purchaseTime;
            public String skuId;
        }
    }
}
