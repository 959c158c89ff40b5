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
     * part3 goes to the photo save path, not ApiUrls. This does not notify the listener, so
     * callers call notifyListener themselves.
     */
    public static void applySettings(TextFields settings) {
        ApiUrls.serverDomain = settings.part1;
        ApiUrls.heDomain = settings.part2;
        ApiUrls.version = settings.part4;
        ApiUrls.makeupVer = settings.part5;
        ApiUrls.skuFormatVer = settings.part6;
        Cloud.sSavePhotoPath = settings.part3;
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
