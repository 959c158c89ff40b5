/*
 * Builds comma-separated lists of column names for a user table and a group table, each starting
 * with the Android BaseColumns _ID column. The strings are assembled when each nested class is
 * initialized, by joining names with the value from getDelimiter(). Calling getDelimiter() first
 * initializes ColumnDelimiter, so the delimiter is already set when the strings are built. Each
 * longer list repeats a shorter one and adds names at its end.
 */
package com.torletro.you.database;

import android.provider.BaseColumns;

public final class ColumnDelimiter {
    /**
     * The separator placed between names. Each list is built once, when its class is initialized,
     * so a later change here would not alter lists already built.
     */
    private static String delimiter = ",";

    /**
     * Package-private, so the nested classes can read the separator while code outside the package
     * cannot.
     */
    static String getDelimiter() {
        return delimiter;
    }

    /**
     * Column lists for user rows. Implementing BaseColumns lets the names below use _ID without a
     * class prefix.
     */
    public static final class UserColumns implements BaseColumns {
        /**
         * Six names joined by five separators, giving
         * "_id,UserId,Jid,DisplayName,Avatar,IsBlocked".
         */
        protected static final String baseProjection =
                _ID + getDelimiter() +
                        "UserId" + getDelimiter() +
                        "Jid" + getDelimiter() +
                        "DisplayName" + getDelimiter() +
                        "Avatar" + getDelimiter() +
                        "IsBlocked";

        /**
         * The same six names as baseProjection, in the same order, with IsFollowing added as a
         * seventh name at the end.
         */
        protected static final String followingProjection =
                _ID + getDelimiter() +
                        "UserId" + getDelimiter() +
                        "Jid" + getDelimiter() +
                        "DisplayName" + getDelimiter() +
                        "Avatar" + getDelimiter() +
                        "IsBlocked" + getDelimiter() +
                        "IsFollowing";
    }

    /**
     * Column lists for group rows. Each of its three lists keeps the names of the shorter list in
     * the same order and only adds names at the end.
     */
    public static final class GroupColumns implements BaseColumns {

        /**
         * Fifteen names, from _ID up to LastMsg, joined into one string.
         */
        protected static final String baseProjection =
                _ID + getDelimiter() +
                        "GroupId" + getDelimiter() +
                        "GroupType" + getDelimiter() +
                        "DisplayName" + getDelimiter() +
                        "Jid" + getDelimiter() +
                        "Avatar" + getDelimiter() +
                        "AvatarAlbumId" + getDelimiter() +
                        "LastModified" + getDelimiter() +
                        "NumberOfMember" + getDelimiter() +
                        "LastRead" + getDelimiter() +
                        "isDisabled" + getDelimiter() +
                        "isNotificationDisabled" + getDelimiter() +
                        "LastDeleteChatTime" + getDelimiter() +
                        "DraftText" + getDelimiter() +
                        "LastMsg";

        /**
         * The fifteen names of baseProjection, with ChatAlbumId and HiddenAlbumId added, for
         * seventeen names in total.
         */
        protected static final String albumProjection =
                _ID + getDelimiter() +
                        "GroupId" + getDelimiter() +
                        "GroupType" + getDelimiter() +
                        "DisplayName" + getDelimiter() +
                        "Jid" + getDelimiter() +
                        "Avatar" + getDelimiter() +
                        "AvatarAlbumId" + getDelimiter() +
                        "LastModified" + getDelimiter() +
                        "NumberOfMember" + getDelimiter() +
                        "LastRead" + getDelimiter() +
                        "isDisabled" + getDelimiter() +
                        "isNotificationDisabled" + getDelimiter() +
                        "LastDeleteChatTime" + getDelimiter() +
                        "DraftText" + getDelimiter() +
                        "LastMsg" + getDelimiter() +
                        "ChatAlbumId" + getDelimiter() +
                        "HiddenAlbumId";


        /**
         * The seventeen names of albumProjection, with MessageRequestStatus added as the
         * eighteenth and last name.
         */
        protected static final String fullProjection =
                _ID + getDelimiter() +
                        "GroupId" + getDelimiter() +
                        "GroupType" + getDelimiter() +
                        "DisplayName" + getDelimiter() +
                        "Jid" + getDelimiter() +
                        "Avatar" + getDelimiter() +
                        "AvatarAlbumId" + getDelimiter() +
                        "LastModified" + getDelimiter() +
                        "NumberOfMember" + getDelimiter() +
                        "LastRead" + getDelimiter() +
                        "isDisabled" + getDelimiter() +
                        "isNotificationDisabled" + getDelimiter() +
                        "LastDeleteChatTime" + getDelimiter() +
                        "DraftText" + getDelimiter() +
                        "LastMsg" + getDelimiter() +
                        "ChatAlbumId" + getDelimiter() +
                        "HiddenAlbumId" + getDelimiter() +
                        "MessageRequestStatus";
    }
}
