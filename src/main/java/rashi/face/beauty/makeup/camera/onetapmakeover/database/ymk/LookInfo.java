package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * Look rows of a template: the looks (presets) it brings and the look categories they are in.
 */
public final class LookInfo {

    private LookInfo() {
    }

    /**
     * A look (preset) of a template. Names and descriptions are the localized JSON texts of the
     * template; source type and support mode are the enum names.
     */
    public static final class FavoriteLook {
        private final String guid;
        private final float version;
        private final String name;
        private final String description;
        private final String thumbnail;
        private final String previewImage;
        private final String sourceType;
        private final String supportMode;
        private final boolean download;
        private final boolean isDefault;
        private final String extraInfo;

        FavoriteLook(Builder builder) {
            guid = builder.guid;
            version = builder.version;
            name = builder.name;
            description = builder.description;
            thumbnail = builder.thumbnail;
            previewImage = builder.previewImage;
            sourceType = builder.sourceType;
            supportMode = builder.supportMode;
            download = builder.download;
            isDefault = builder.isDefault;
            extraInfo = builder.extraInfo;
        }

        public String getGuid() {
            return guid;
        }

        public String getPreviewImage() {
            return previewImage;
        }

        public String getThumbnailPath() {
            return thumbnail;
        }

        public float getVersion() {
            return version;
        }

        /** The localized names, as the template's JSON text. */
        public String getName() {
            return name;
        }

        /** The localized descriptions, as the template's JSON text. */
        public String getDescription() {
            return description;
        }

        /** The source (SourceType name). */
        public String getSourceType() {
            return sourceType;
        }

        /** The camera the look is for (SupportMode name). */
        public String getSupportMode() {
            return supportMode;
        }

        public static final class Builder {
            private final String guid;
            private float version;
            private String name = "";
            private String description = "";
            private String thumbnail = "";
            private String previewImage = "";
            private String sourceType = "";
            private String supportMode = "";
            private boolean download;
            private boolean isDefault;
            private String extraInfo = "";

            public Builder(String guid) {
                this.guid = guid;
            }

            public Builder setVersion(float version) {
                this.version = version;
                return this;
            }

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setThumbnail(String thumbnail) {
                this.thumbnail = thumbnail;
                return this;
            }

            public Builder setPreviewImage(String previewImage) {
                this.previewImage = previewImage;
                return this;
            }

            public Builder setSourceType(String sourceType) {
                this.sourceType = sourceType;
                return this;
            }

            public Builder setSupportMode(String supportMode) {
                this.supportMode = supportMode;
                return this;
            }

            public Builder setDownload(boolean download) {
                this.download = download;
                return this;
            }

            public Builder setDefault(boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            public Builder setExtraInfo(String extraInfo) {
                this.extraInfo = extraInfo;
                return this;
            }

            public FavoriteLook build() {
                return new FavoriteLook(this);
            }
        }
    }

    /**
     * A look's category: the look, its look type and the category name (default-locale text).
     * The template parser passes null for the last four values; no caller reads them back, so they
     * are not kept.
     */
    public static final class FavoriteRecord {
        private final String guid;
        private final String lookType;
        private final String category;

        public FavoriteRecord(String guid, String lookType, String category,
                              String unused1, String unused2, String unused3, String unused4) {
            this.guid = guid;
            this.lookType = lookType;
            this.category = category;
        }

        public String getGuid() {
            return guid;
        }

        /** The look type (LookType name) the template gives the look. */
        public String getLookType() {
            return lookType;
        }
    }

    /**
     * The looks of the templates (TemplateLook): one {@link FavoriteLook} a row, with the look type
     * its template gives it. The table is made and written in the live database when the union
     * connection has it attached. Values go in as query parameters.
     */
    public static final class LookDao {
        static final String TABLE = "TemplateLook";
        private static final String[] COLUMNS = {"GUID", "Version", "Name", "Description", "Thumbnail",
                "PreviewImage", "Source", "SupportMode", "Download", "IsDefault", "ExtraInfo", "LookType"};

        private LookDao() {
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE)
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT NOT NULL UNIQUE, Version REAL, Name TEXT,"
                    + " Description TEXT, Thumbnail TEXT, PreviewImage TEXT, Source TEXT, SupportMode TEXT,"
                    + " Download INTEGER, IsDefault INTEGER, ExtraInfo TEXT, LookType TEXT)");
        }

        /** Renames the stored look of the GUID. */
        public static int updateName(SQLiteDatabase db, String guid, String name) {
            createTable(db);
            ContentValues values = new ContentValues();
            values.put("Name", name);
            return db.update(YmkDatabase.queryString(db, TABLE), values, "GUID = ?", new String[]{guid});
        }

        /** Stores the look, replacing a row of the same GUID. */
        public static long insert(SQLiteDatabase db, FavoriteLook look, String lookType) {
            createTable(db);
            ContentValues values = new ContentValues();
            values.put("GUID", look.guid);
            values.put("Version", look.version);
            values.put("Name", look.name);
            values.put("Description", look.description);
            values.put("Thumbnail", look.thumbnail);
            values.put("PreviewImage", look.previewImage);
            values.put("Source", look.sourceType);
            values.put("SupportMode", look.supportMode);
            values.put("Download", look.download ? 1 : 0);
            values.put("IsDefault", look.isDefault ? 1 : 0);
            values.put("ExtraInfo", look.extraInfo);
            values.put("LookType", lookType);
            return db.insertWithOnConflict(YmkDatabase.queryString(db, TABLE), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        /** Every stored look with its look type, in stored order. */
        public static List<FavoriteRecord> queryAll(SQLiteDatabase db, List<FavoriteLook> looks) {
            createTable(db);
            List<FavoriteRecord> types = new ArrayList<>();
            try (Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "_id ASC")) {
                while (cursor.moveToNext()) {
                    looks.add(new FavoriteLook.Builder(cursor.getString(0))
                            .setVersion(cursor.getFloat(1))
                            .setName(cursor.getString(2))
                            .setDescription(cursor.getString(3))
                            .setThumbnail(cursor.getString(4))
                            .setPreviewImage(cursor.getString(5))
                            .setSourceType(cursor.getString(6))
                            .setSupportMode(cursor.getString(7))
                            .setDownload(cursor.getInt(8) != 0)
                            .setDefault(cursor.getInt(9) != 0)
                            .setExtraInfo(cursor.getString(10))
                            .build());
                    types.add(new FavoriteRecord(cursor.getString(0), cursor.getString(11), null, null, null, null, null));
                }
            } catch (Exception e) {
                Log.e("LookDao", "queryAll", e);
            }
            return types;
        }
    }
}
