package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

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

        public String getThumbnailPath() {
            return thumbnail;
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
    }
}
