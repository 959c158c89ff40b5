package com.torletro.beautycircle.model;

/**
 * The cloud service's settings (its domains, the photo save path and the version fields), filled
 * through Builder. Any field that was never set stays null.
 */
public class TextFields {
    public final String serverDomain;
    public final String heDomain;
    public final String savePhotoPath;
    public final String version;
    public final String makeupVer;
    public final String skuFormatVer;

    public TextFields(Builder builder) {
        serverDomain = builder.serverDomain;
        heDomain = builder.heDomain;
        savePhotoPath = builder.savePhotoPath;
        version = builder.version;
        makeupVer = builder.makeupVer;
        skuFormatVer = builder.skuFormatVer;
    }

    public static class Builder {
        private String serverDomain;
        private String heDomain;
        private String savePhotoPath;
        private String version;
        private String makeupVer;
        private String skuFormatVer;

        public Builder setServerDomain(String serverDomain) {
            this.serverDomain = serverDomain;
            return this;
        }

        public Builder setHeDomain(String heDomain) {
            this.heDomain = heDomain;
            return this;
        }

        public Builder setSavePhotoPath(String savePhotoPath) {
            this.savePhotoPath = savePhotoPath;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setMakeupVer(String makeupVer) {
            this.makeupVer = makeupVer;
            return this;
        }

        public Builder setSkuFormatVer(String skuFormatVer) {
            this.skuFormatVer = skuFormatVer;
            return this;
        }

        /**
         * Copies the builder's current values, so setting more fields on the builder afterwards
         * does not change objects already built.
         */
        public TextFields build() {
            return new TextFields(this);
        }
    }
}
