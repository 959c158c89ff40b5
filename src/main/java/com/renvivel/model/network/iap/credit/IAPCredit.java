/*
 * Data holders for in-app purchase credit: the account's point, credit and level, credit kinds,
 * purchasable products and per-product coin details. Type, Info and PayType carry the same fields
 * as their namesakes in Credit but are separate classes, so one cannot stand in for the other.
 */
package com.renvivel.model.network.iap.credit;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IAPCredit extends Model
{
    public static class CoinDetail extends Model
    {
        public String title;
        public String price;
    }

    public static class Type extends Model
    {
        public String codeName;
        public String group;
        public String title;
        public String desc;
        public Uri iconUrl;
        public Long amount;
        public Long limit;
    }

    public static class Info extends Model
    {
        public String iconUrl;
        public Integer amount;
    }

    public static class PayType extends Model
    {
        public String productId;
        public String type;
        public Info info;
    }

    public Long point;
    public Long credit;
    public Long level;

    public static class IAPCreditResponse extends Model
    {
        public ArrayList<String> completed;
        public IAPCredit credit;
        public ArrayList<Type> types;
        public ArrayList<PayType> payTypes;
        /**
         * Unlike the list fields, this map starts as an empty HashMap rather than null, and being
         * final it cannot be reassigned by ordinary code.
         */
        public final Map<String, CoinDetail> coinDetails = new HashMap<>();
    }
}
