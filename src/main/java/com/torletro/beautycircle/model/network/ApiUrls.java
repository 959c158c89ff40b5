package com.torletro.beautycircle.model.network;

/**
 * The cloud service's address and the version fields its requests send. The init answer fills
 * them through CloudSettingsHolder.applySettings.
 */
public final class ApiUrls {
    public static final String platform = "Android";
    public static final String product = "One Tap Makeover";
    public static final String versionType = "for Android";

    /** The server the SKU and ID-system calls go to. */
    public static volatile String serverDomain;
    /** The domain that stands for "${DOMAIN}" in cloud album image links. */
    public static volatile String heDomain;
    public static volatile String version;
    public static volatile String makeupVer;
    public static volatile String skuFormatVer;

    private ApiUrls() {
    }

    public static String getSkuUrl() {
        return serverDomain + "/service/V2/skusByGuidMainBody";
    }

    public static String getIdSystemDataUrl() {
        return serverDomain + "/service/V2/idSystemData";
    }
}
