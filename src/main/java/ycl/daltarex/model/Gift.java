/*
 * Data holders for gift results: a status and error base, gift items with images, cost and a
 * limit, and list and send responses. Gift items sort by cost and compare equal by id, two rules
 * that work separately.
 */
package ycl.daltarex.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class Gift extends Model {

    public static class BaseResponse extends Model {
        public String _status;

        public String errorCode;
        public String errorMessage;
    }

    public static class Images extends Model {
        public String store;
        public String send;
    }

    public static class GiftItem  extends Model implements Comparable {

        public Long id;
        public Integer cost;
        public String singularName;
        public String pluralName;
        public Images images;
        public int limit;

        @Override
        public int compareTo(Object anotherGift) {
            return compareCost((GiftItem)anotherGift);
        }

        public int compareCost(GiftItem anotherGift) {
            // When either cost is null the result is 0, so a gift with no cost ties with every
            // other; otherwise costs 5 against 9 give a negative result and 5 sorts first.
            return (cost == null || anotherGift.cost == null) ? 0 : cost.compareTo(anotherGift.cost);
        }

        @Override
        public boolean equals(Object gift) {
            // An item with a null id equals nothing; otherwise only ids count, so cost and names
            // play no part.
            return (gift instanceof GiftItem && id != null && id.equals(((GiftItem) gift).id));
        }

        @Override
        public int hashCode() {
            // Uses the id's int value, so a null id hashes to 0 and ids that differ only above the
            // low 32 bits share a hash; equal items share an id and so a hash.
            return id != null ? id.intValue() : 0;
        }
    }

    public static class ListResult<T extends Model> extends BaseResponse {
        public ArrayList<T> results;
        public Integer totalSize;
    }

    public static class ListGiftResponse extends BaseResponse {
        public ArrayList<GiftItem> results;
        public Integer totalSize;
    }

    public static class SendGiftResponse extends BaseResponse {
        public Long remain;
    }



}
