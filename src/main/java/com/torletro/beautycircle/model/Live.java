/*
 * Models a live stream session along with its gift, heartbeat and list responses. Responses that
 * extend LiveResponse share errorId, errorMsg and expireTime, so callers can check for errors the
 * same way before reading gifts, gold or lives.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;

import java.util.ArrayList;

public class Live extends Model {
    public static class LiveResponse extends Model {
        public Integer errorId;
        public String errorMsg;
        public Integer expireTime;
    }

    public static class Gift extends Model implements Comparable {
        public Integer id;
        public String name;
        public Integer gold;
        public Integer exp;
        public String image;
        public String icon;
        public Integer type;
        public ArrayList<Integer> cl;

        /**
         * Passes ordering to compareByGold; comparing with anything other than a Gift throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object another) {
            return compareByGold((Gift) another);
        }

        /**
         * Null gold sorts first. Null against null gives 0, null against 5 gives -1, and 5 against
         * null gives 1; otherwise the Integer values are compared in natural order.
         */
        public int compareByGold(Gift another) {
            if (gold == null) return another.gold == null ? 0 : -1;
            if (another.gold == null) return 1;
            return gold.compareTo(another.gold);
        }

        /**
         * True only when the other object is a Gift whose id is non-null and matches this id, so
         * gifts without ids never equal one another.
         */
        @Override
        public boolean equals(Object another) {
            if (another instanceof Gift) {
                if (((Gift) another).id != null) return ((Gift) another).id.equals(id);
            }
            return false;
        }

        /**
         * Hashes from id alone, the same field equals compares, so equal gifts hash alike.
         */
        @Override
        public int hashCode() {
            return Defaults.orZero(id);
        }
    }

    public static class GiftList extends LiveResponse {
        public ArrayList<Gift> gifts;
    }

    public static class GiftResponse extends LiveResponse {
        public Integer gold;
    }

    public static class GetLiveInfoResponse extends Model {

    }

    public static class HeartBeatResponse extends Model {
        public Long liveId;
        public Integer nextTimeout;
    }

    public Long liveId;
    public Long userId;
    public Long brandId;
    public String lookId;
    public Uri pushUrl;
    public Uri pushAddr;
    public Uri streamAddr;
    public Uri lookbackAddr;
    public Uri shareAddr;
    public String title;
    public String imageUrls;
    public String comment;
    public int status;
    public int visible;
    public Integer totalUsers;
    public Integer totalTickets;
    public Long livetotalticket;
    public Integer expireTime;
    public String liveName;
    public Integer roomId;
    public Long creatorId;
    public String creatorName;
    public String creatorCover;
    public String liveCity;
    public Long length;
    public Integer onlineUsers;
    public Integer slot;
    public String createTime;
    public Integer Status;

    /**
     * Uses liveId as the timestamp.
     */
    @Override
    public Long getTimestamp() {
        return liveId;
    }

    public static class LiveList extends LiveResponse {
        public ArrayList<Live> lives;
    }
}
