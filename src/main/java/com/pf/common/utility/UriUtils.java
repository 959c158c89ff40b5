package com.pf.common.utility;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pf.common.PfCommon;

import java.io.File;

/**
 * Uris handed to other apps.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * A file: uri becomes a content: uri of the app's file provider (authority
     * "&lt;package&gt;.fileprovider"), which other apps may open; any other uri is returned as it is.
     */
    public static Uri toShareableUri(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        return FileProvider.getUriForFile(PfCommon.getContext(),
                PfCommon.getContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
    }

    /**
     * Lets the app that handles the intent read the uri, and also write it when asked.
     */
    public static void grantUriPermission(Intent intent, Uri uri, boolean write) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        intent.addFlags(flags);
        intent.setClipData(android.content.ClipData.newRawUri("", uri));
    }
}
