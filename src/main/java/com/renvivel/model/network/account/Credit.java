/*
 * Plain data holders for a credit account: point, credit and level figures with redeem targets,
 * plus nested types for credit kinds, payment products and redeem logs. None of the classes holds
 * behaviour. The two response classes at the end bundle the others: one carries the account
 * figures with its catalogues, the other a page of redeem logs.
 */
package com.renvivel.model.network.account;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class Credit extends Model
{
    /**
     * One credit kind in the catalogue; iconUrl here is an android Uri, while Info.iconUrl below
     * is a plain String.
     */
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

    public static class Redeem extends Model
    {
        public String type;
        public RedeemInfo redeemInfo;
    }

    /**
     * The three Boolean flags are boxed, so each can be null as well as true or false.
     */
    public static class RedeemLog extends Model
    {
        public String logId;
        public String type;
        public Long level;
        public Boolean claimed;
        public Boolean claimable;
        public Boolean used;
        public RedeemInfo redeemInfo;
    }

    public static class RedeemInfo extends Model
    {
        public String code;
        public Integer amount;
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

    public static class LogType extends Model
    {
        public String codeName;
        public String name;
        public String img;
    }

    /**
     * Boxed Long fields stay null when unset, so unboxing one without a null check throws.
     */
    public Long point;
    public Long credit;
    public Long level;
    public Long prevTarget;
    public Long nextTarget;
    public Redeem nextRedeem;
    public Long timeLimitCoin;
    public Boolean transferPoint;

    public static class CreditResponse extends Model
    {
        public ArrayList<String> completed;
        public UserInfo userInfo;
        public Credit credit;
        public ArrayList<Type> types;
        public ArrayList<PayType> payTypes;
    }

    public static class RedeemLogResponse extends Model
    {
        public String seq;
        public String descPage;
        public ArrayList<LogType> logType;
        public ArrayList<RedeemLog> logs;
    }
}
