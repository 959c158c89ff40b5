/*
 * Response models for the credit features: coin groups, coupon details, activity logs and redeem
 * logs, each with nested item and info types. Every response's toPage wraps its item list in a
 * NetworkCommon.PageResult, reusing the same list instance. Each item type supplies getId and
 * getTimestamp. Coin groups and coupons use their server id for both, while the two log types have
 * no id field and derive one from hashCode.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.torletro.beautycircle.model.network.NetworkCommon;
import com.renvivel.model.Model;

import java.util.ArrayList;

public class CreditEx extends Model {
    //-------==========------- ListCoinGroup -------==========-------//
    public static class ListCoinGroupResponse extends Model {
        public Integer totalSize;
        public ArrayList<CoinGroup> results;

        public static class CoinGroup extends Model {
            public Long id;
            public String codeName;
            public String info;

            @Override
            public Long getTimestamp() {
                // Timestamp and id are the same value, and both are null when the response carried
                // no id.
                return id;
            }

            @Override
            public Long getId() {
                return id;
            }
        }

        public static class Info extends Model {
            public Uri thumbnail;
            public String title;
            public String description;
            public String actionUrl;
            public String amount;
            public String subTitle;
        }

        /**
         * totalSize is passed through unchanged, so it is null when the response omitted it.
         */
        public NetworkCommon.PageResult<CoinGroup> toPage() {
            NetworkCommon.PageResult<CoinGroup> listPage = new NetworkCommon.PageResult<>();
            listPage.results = results;
            listPage.totalSize = totalSize;
            return listPage;
        }
    }

    //-------==========------- ListCouponDetail -------==========-------//
    public static class ListCouponDetailResponse extends Model {
        public Integer totalSize;
        public ArrayList<Coupon> results;
        public String extraInfo;

        public static class Coupon extends Model {
            public long id;
            public String info;
            public Long amount;

            @Override
            public Long getTimestamp() {
                // The primitive id is boxed here, so a coupon never reports a null id; an unset id
                // reads as 0.
                return id;
            }

            @Override
            public Long getId() {
                return id;
            }
        }

        public static class CouponInfo extends Model {
            public String discount;
            public Long duration;
        }

        public static class CouponExtraInfo extends Model {
            public String background;
            public String banner;
            public String detail;
        }

        /**
         * Shares the results list with this response, so changes to the page's list show up here
         * too.
         */
        public NetworkCommon.PageResult<Coupon> toPage() {
            NetworkCommon.PageResult<Coupon> listPage = new NetworkCommon.PageResult<>();
            listPage.results = results;
            listPage.totalSize = totalSize;
            return listPage;
        }
    }


    //-------==========------- ListActivityLog -------==========-------//
    public static class ListActivityLogResponse extends Model {
        public ArrayList<ActivityLogGroup> groups;
        public ArrayList<ActivityLog> logs;
        public String next;

        public static class ActivityLogGroup extends Model {
            public long groupId;
            public String subTitle;
        }

        public static class ActivityLog extends Model {
            public Long groupId;
            public Long timestamp;
            public String info;

            @Override
            public Long getTimestamp() {
                // With no id field, hashCode widened to long serves as both timestamp and id, so
                // two logs share an id whenever their hash codes are equal.
                return (long)hashCode();
            }

            @Override
            public Long getId() {
                return getTimestamp();
            }
        }

        public static class RedeemLogInfo extends Model {
            public Long amount;
            public Long expire;
        }

        /**
         * Log responses carry no total count, so totalSize is set to Integer.MAX_VALUE and the
         * page's results are the logs list itself.
         */
        public NetworkCommon.PageResult<ActivityLog> toPage() {
            NetworkCommon.PageResult<ActivityLog> listPage = new NetworkCommon.PageResult<>();
            listPage.results = logs;
            listPage.totalSize = Integer.MAX_VALUE;
            return listPage;
        }
    }

    //-------==========------- ListRedeemLog -------==========-------//
    public static class ListRedeemLogResponse extends Model {
        public ArrayList<RedeemLogGroup> groups;
        public ArrayList<RedeemLog> logs;
        public String next;

        public static class RedeemLogGroup extends Model {
            public long groupId;
            public String info;
            public String extraInfo;
        }

        public static class RedeemLog extends Model {
            public long groupId;
            public long couponId;
            public String info;

            @Override
            public Long getTimestamp() {
                // Same hashCode-derived id as ActivityLog; groupId and couponId play no part in
                // it.
                return (long)hashCode();
            }

            @Override
            public Long getId() {
                return getTimestamp();
            }
        }

        public static class RedeemLogInfo extends Model {
            public Long expire;
            public String discount;
            public String code;
        }

        public static class ExtraInformation extends Model {
            public Uri background;
            public Uri icon;
        }

        public static class Information extends Model {
            public Uri actionUrl;
            public String thumbnail;
        }

        /**
         * Same as the activity log page: no total count in the response, so totalSize is
         * Integer.MAX_VALUE.
         */
        public NetworkCommon.PageResult<RedeemLog> toPage() {
            NetworkCommon.PageResult<RedeemLog> logPage = new NetworkCommon.PageResult<>();
            logPage.results = logs;
            logPage.totalSize = Integer.MAX_VALUE;
            return logPage;
        }
    }
}
