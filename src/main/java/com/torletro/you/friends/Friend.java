/*
 * Holds one contact's identity and flags, and converts them to three forms: an Android Parcel,
 * database ContentValues and a text dump. Identity is the userId alone, because equals and
 * hashCode look at nothing else, so two instances with different names but the same userId are
 * equal and collapse to one entry in a HashSet. The row id is used for database writes through
 * toContentValues and copyFrom but is never written to a Parcel, so an instance rebuilt from a
 * Parcel carries rowId 0. The nested comparators order friends either by descending userId or by
 * locale-aware display name.
 */
package com.torletro.you.friends;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The simplified version of UserInfo fetching from network
 * and add row id of database for manipulation.
 */
public class Friend implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild one instance through the Parcel constructor, and
     * newArray when it unparcels arrays of friends.
     */
    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel parcel) {
            return readFriend(parcel);
        }

        @Override
        public Friend[] newArray(int i) {
            return newFriendArray(i);
        }

        public Friend readFriend(Parcel parcel) {
            return new Friend(parcel);
        }

        public Friend[] newFriendArray(int size) {
            return new Friend[size];
        }
    };

    /**
     * Column names that toColumnValues recognises; Arrays.asList gives a fixed-size list, so add
     * or remove on it throws UnsupportedOperationException.
     */
    public static List<String> BASIC_FIELDS = Arrays.asList(
            "UserId", "Jid", "DisplayName", "Avatar"
    );

    public static List<String> EXTENDED_FIELDS = Arrays.asList(
            "UserId",
            "Jid",
            "DisplayName",
            "Avatar",
            "IsBlocked",
            "IsFollowing"
    );

    /**
     * Database row id, emitted only as "_id" by toContentValues; it stays 0 unless the full
     * constructor or copyFrom sets it.
     */
    private long rowId;
    public long userId;
    private String displayName;
    public String avatar;
    public String jid;
    public boolean isBlocked;
    public boolean isFollowing;

    public Friend(long rowId, long userId, String jid, String displayName, String avatar, boolean isBlocked, boolean isFollowing) {
        this.rowId = rowId;
        this.userId = userId;
        this.displayName = displayName;
        this.avatar = avatar;
        this.jid = jid;
        this.isBlocked = isBlocked;
        this.isFollowing = isFollowing;
    }

    /**
     * rowId keeps its default 0, and userId 0 makes hasUserId return false.
     */
    public Friend() {
        this.userId = 0;
        this.displayName = "";
        this.avatar = "";
        this.jid = "";
        this.isBlocked = false;
        this.isFollowing = false;
    }

    public boolean hasUserId() {
        return this.userId != 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing either side alone
     * shifts every later field. Each boolean is one byte, and any nonzero byte reads as true.
     */
    public Friend(Parcel parcel) {
        this.userId = parcel.readLong();
        this.displayName = parcel.readString();
        this.avatar = parcel.readString();
        this.jid = parcel.readString();
        this.isBlocked = parcel.readByte() != 0;
        this.isFollowing = parcel.readByte() != 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit userId into 32 bits the way Long.hashCode does; for userId 5 the result
        // is 31 * 1 + 5 = 36.
        result = prime * result
                + (int) (this.userId ^ (this.userId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a plain Friend even
        // when the userIds match.
        if (getClass() != obj.getClass())
            return false;

        Friend other = (Friend) obj;
        if (this.userId != other.userId)
            return false;

        return true;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(userId);
        parcel.writeString(displayName);
        parcel.writeString(avatar);
        parcel.writeString(jid);
        parcel.writeByte((byte) (isBlocked ? 1 : 0));
        parcel.writeByte((byte) (isFollowing ? 1 : 0));
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // Only this method writes the row id; an instance built with the no-argument constructor
        // produces _id 0.
        values.put("_id", rowId);
        values.put("UserId", userId);
        values.put("Jid", jid);
        values.put("DisplayName", displayName);
        values.put("Avatar", avatar);
        values.put("IsBlocked", isBlocked);
        values.put("IsFollowing", isFollowing);

        return values;
    }

    public ContentValues toSingleColumnValues(String column) {
        // A null or empty name yields empty values. An unrecognised name also yields empty values,
        // because toColumnValues skips it.
        if (column == null || column.isEmpty())
            return new ContentValues();

        List<String> singleColumn = new ArrayList<>();
        singleColumn.add(column);

        return toColumnValues(singleColumn);
    }

    public ContentValues toColumnValues(List<String> columns) {
        if (columns == null)
            return new ContentValues();

        ContentValues values = new ContentValues();

        // Null, empty and unknown names are skipped. A name repeated in the list puts the same key
        // again, so only one entry results.
        for (String column : columns) {
            if (column == null || column.isEmpty())
                continue;

            if (column.equals("UserId")) {
                values.put("UserId", userId);
            } else if (column.equals("Jid")) {
                values.put("Jid", jid);
            } else if (column.equals("DisplayName")) {
                values.put("DisplayName", displayName);
            } else if (column.equals("Avatar")) {
                values.put("Avatar", avatar);
            } else if (column.equals("IsBlocked")) {
                values.put("IsBlocked", isBlocked);
            } else if (column.equals("IsFollowing")) {
                values.put("IsFollowing", isFollowing);
            }
        }

        return values;
    }

    /**
     * Copy data from another instance of Friend.
     */
    public void copyFrom(Friend other) {
        // Copies every field including rowId; the string fields then refer to the same immutable
        // String objects as the source.
        this.rowId = other.rowId;
        this.userId = other.userId;
        this.displayName = other.displayName;
        this.avatar = other.avatar;
        this.jid = other.jid;
        this.isBlocked = other.isBlocked;
        this.isFollowing = other.isFollowing;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String newLine = "\n";

        sb.append("{");
        sb.append(newLine);
        sb.append("  friend.userId: " + userId);
        sb.append(newLine);
        sb.append("  friend.displayName: " + displayName);
        sb.append(newLine);
        sb.append("  friend.avatar: " + avatar);
        sb.append(newLine);
        sb.append("  friend.jid: " + jid);
        sb.append(newLine);
        sb.append("  friend.isBlocked: " + isBlocked);
        sb.append(newLine);
        sb.append("  friend.isFollowing: " + isFollowing);
        sb.append(newLine);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Sorts by descending userId: comparing 3 with 7 returns 1, so 7 sorts ahead of 3. Both
     * arguments are cast to Friend, so any other element type throws ClassCastException.
     */
    public static class FriendIdComparator implements Comparator {
        @Override
        public int compare(Object objectFirst, Object objectSecond) {
            return compareUserIds((Friend) objectFirst, (Friend) objectSecond);
        }

        public int compareUserIds(Friend userFirst, Friend userSecond) {
            if (userFirst.userId < userSecond.userId) {
                return 1;
            } else if (userFirst.userId > userSecond.userId) {
                return -1;
            }
            return 0;
        }
    }

    public static class FriendNameComparator implements Comparator {
        /**
         * Collator for the default locale at the time the comparator is created, so names sort by
         * that language's rules rather than by raw character codes.
         */
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Object objectFirst, Object objectSecond) {
            return compareNames((Friend) objectFirst, (Friend) objectSecond);
        }

        public int compareNames(Friend userFirst, Friend userSecond) {
            return collator.compare(userFirst.getDisplayName(), userSecond.getDisplayName());
        }
    }
}
