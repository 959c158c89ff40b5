package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.TextFields;
import com.torletro.beautycircle.model.network.ApiUrls;

/**
 * Applies cloud settings and holds the settings listener.
 */
public final class CloudSettingsHolder {
    public static SettingsListener listener;

    /**
     * savePhotoPath goes to Cloud, not ApiUrls. This does not notify the listener, so
     * callers call notifyListener themselves.
     */
    public static void applySettings(TextFields settings) {
        ApiUrls.serverDomain = settings.serverDomain;
        ApiUrls.heDomain = settings.heDomain;
        ApiUrls.version = settings.version;
        ApiUrls.makeupVer = settings.makeupVer;
        ApiUrls.skuFormatVer = settings.skuFormatVer;
        Cloud.sSavePhotoPath = settings.savePhotoPath;
    }

    public static void notifyListener() {
        // Copied to a local so a concurrent setListener(null) between the check and the call
        // cannot cause a null dereference.
        SettingsListener l = listener;
        if (l != null)
            l.onChanged();
    }


    public static void setListener(SettingsListener l) {
        listener = l;
    }

    public interface SettingsListener {
        void onChanged();
    }

}
