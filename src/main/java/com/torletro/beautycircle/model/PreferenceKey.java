/*
 * Holds named constants and no behavior: all are String texts except one int. For each key, the
 * string value is what a lookup matches, not the Java name, and the two differ in several places.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Entity;

public class PreferenceKey extends Entity {
    /**
     * PREF_TAG_INIT holds the text PREF_KEY_INIT.
     */
    public static final String PREF_TAG_INIT = "PREF_KEY_INIT";
    public static final String PREF_KEY_VIRTUAL_USER_ID = "PREF_KEY_VIRTUAL_USER_ID";
    /**
     * These keys use short CamelCase texts, not the prefixed upper-case style of the others. Each
     * text is kept exactly as written.
     */
    public static final String PREF_KEY_LAST_SERVER = "LastServer";
    public static final String PREF_KEY_LAST_USERID = "LastUserId";
    public static final String PREF_KEY_NOTIFICATION_YOU_COUNT = "NotificationYouCount";
    public static final String PREF_KEY_IS_FIRST_TIME = "IsFirstTime";

    public static final String PREF_KEY_SHARE_POST = "PREF_KEY_SHARE_POST";
    public static final String PREF_KEY_SHARE_PHOTO = "PREF_KEY_SHARE_PHOTO";

    @Deprecated
    public static final String PREF_KEY_FIRST_AVATAR_IMAGE_PATH = "PREF_KEY_FIRST_AVATAR_IMAGE_PATH"; // don't use anymore
    public static final String PREF_KEY_LAST_DAILY_HORO_CLICK_DATE = "LastDailyHoroscopeClickDate";
    public static final String PREF_KEY_INIT_COUNT = "PREF_KEY_INIT_COUNT";
    public static final String PREF_KEY_INIT_DATE = "PREF_KEY_INIT_DATE";

    /**
     * The text is IsFirstWallFall, which differs from the constant name.
     */
    public static final String PREF_KEY_IS_FIRST_WATERFALL = "IsFirstWallFall";
    public static final String PREF_KEY_NUM_OF_TRYLOOK = "NumOfTryLook";
    public static final String PREF_KEY_IS_FIRST_POST = "IsFirstPost";
    public static final String PREF_KEY_NUM_OF_LAUNCH = "NumOfLaunch";

    public static final String PREF_KEY_FIRST_CREATE = "PREF_KEY_FIRST_CREATE";
    public static final String PREF_KEY_FIRST_FOLLOW = "PREF_KEY_FIRST_FOLLOW";
    /**
     * The text ends in _SHARE_POST, so it differs from PREF_KEY_SHARE_POST above.
     */
    public static final String PREF_KEY_FIRST_SHARE = "PREF_KEY_FIRST_SHARE_POST";
    public static final String PREF_KEY_FIRST_LIKE = "PREF_KEY_FIRST_LIKE";
    public static final String PREF_KEY_ME_NEW_ALERT_STATUS = "PREF_KEY_ME_NEW_ALERT_STATUS";
    /**
     * The only int here: a number, not a key text.
     */
    public static final int LAST_ME_NEW_ALERT_STATUS_VERSION = 1;


    public static final String PREF_KEY_BCM_INIT_TIME = "BcmInitTime";
    /**
     * The text names camera pure mode, not the shorter constant name.
     */
    public static final String PREF_KEY_USE_PURE_MODE = "PREF_KEY_CAMERA_PURE_MODE";
    public static final String PREF_KEY_HAS_BC_MESSAGE = "HasBCMessage";

    public static final String PREF_KEY_HAS_USER_ID = "HasSetUserID";
    public static final String PREF_KEY_ALERT_BEAUTY_PROFILE = "AlertBeautyProfile";
    public static final String PREF_KEY_ALERT_User_ID = "AlertUserID";

    public static final String PREF_KEY_ADMOB_MEDIATION_SOURCE = "PREF_KEY_ADMOB_MEDIATION_SOURCE";

    public static final String PREF_KEY_SET_MAKEUP_TEST = "PREF_KEY_SET_MAKEUP_TEST";
    public static final String PREF_KEY_SET_BRAND_CHANNEL_ID = "PREF_KEY_SET_BRAND_CHANNEL_ID";
    public static final String PREF_KEY_SET_SERVER_TIMESTAMP = "PREF_KEY_SET_SERVER_TIMESTAMP";

    public static final String PREF_KEY_TRANSITION_ANNOUNCEMENT = "PREF_KEY_TRANSITION_ANNOUNCEMENT";
    public static final String PREF_KEY_GDPR_AGREE = "PREF_KEY_GDPR_AGREE";
    public static final String PREF_KEY_GDPR = "PREF_KEY_GDPR";
    public static final String PREF_KEY_ETAG_TERMS = "PREF_KEY_ETAG_TERMS";
    public static final String PREF_KEY_CONTENT_CHANGED_TERMS = "PREF_KEY_CONTENT_CHANGED_TERMS";
    public static final String PREF_KEY_ETAG_PRIVACY = "PREF_KEY_ETAG_PRIVACY";
    public static final String PREF_KEY_CONTENT_CHANGED_PRIVACY = "PREF_KEY_CONTENT_CHANGED_PRIVACY";
    public static final String PREF_KEY_LEGACY_CACHE_CLEARED = "LegacyCacheCleared";

    public static final String BEAUTY_CIRCLE = "BeautyCircle";

    public static final String PREF_KEY_AUTO_PLAY_SETTING = "AutoPlaySetting";

    // Version upgrade dialog
    public static final String VERSION_UPGRADE_TIMESTAMP = "UPGRADE_DIALOG_TIMESTAMP";
    /**
     * Like the timestamp key above, this text begins UPGRADE_DIALOG; the history key below begins
     * VERSION_UPGRADE instead.
     */
    public static final String VERSION_UPGRADE_TIMES = "UPGRADE_DIALOG_TIMES";
    public static final String VERSION_UPGRADE_HISTORY = "VERSION_UPGRADE_HISTORY";

    // Timestamp of open app last time
    public static final String PREF_KEY_OPEN_APP_TIMESTAMP = "PREF_KEY_OPEN_APP_TIMESTAMP";

    // Auto-follow back session count
    public static final String PREF_KEY_AUTO_FOLLOW_BACK_SESSION_COUNT = "PREF_KEY_AUTO_FOLLOW_BACK_SESSION_COUNT";

    public static final String PREF_KEY_SHOP_DEBUG_PANEL = "PREF_KEY_SHOP_DEBUG_PANEL";

    /**
     * Has no PREF_ prefix, and its text mixes upper and lower case.
     */
    public static final String KEY_BC_SERVER_MODE = "BC_Server_Mode";

    public static final String PREF_KEY_SHOW_LIVE_SCHEDULE_CARD = "PREF_KEY_SHOW_LIVE_SCHEDULE_CARD";
    public static final String PREF_KEY_LIVE_LAST_COUNTRY = "PREF_KEY_LIVE_LAST_COUNTRY";
    public static final String PREF_KEY_LIVE_END_GOTO_EPG_LIVE_ID = "PREF_KEY_LIVE_END_GOTO_EPG_LIVE_ID";
    /**
     * Its text is the lower-case pref_force_enable.
     */
    public static final String PREF_KEY_LIVE_FOREC_ENABLE = "pref_force_enable";

    public static final String PREF_KEY_SHOW_DEBUG_INFO = "PREF_KEY_SHOW_DEBUG_INFO";
}
