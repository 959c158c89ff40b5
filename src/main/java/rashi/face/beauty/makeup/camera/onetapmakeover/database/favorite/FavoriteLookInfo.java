/*
 * Holds the GUID of one favorited look. It can only be created through the nested Builder because
 * the constructor is private, and toContentValues turns it into a one-column row for a database
 * insert.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite;

import android.content.ContentValues;

public class FavoriteLookInfo {

    private final String guid;

    private FavoriteLookInfo(Builder builder) {
        this.guid = builder.guid;
    }

    public String getGuid() {
        return this.guid;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The key must match the GUID column the DAO filters and joins on.
        cv.put("GUID", this.guid);
        return cv;
    }

    public static class Builder {

        private String guid;

        public Builder(String guid) {
            this.guid = guid;
        }

        public FavoriteLookInfo build() {
            return new FavoriteLookInfo(this);
        }
    }
}
