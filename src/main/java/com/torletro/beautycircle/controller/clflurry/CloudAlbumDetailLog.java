/*
 * Reports one cloud album detail event per construction, with operation, version "2" and file type
 * always present.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * CloudAlbum detail log to record
 */
public class CloudAlbumDetailLog extends SessionInfo {

    public CloudAlbumDetailLog(String operation, String photoType, String album_guid,  String filetype) {
        super("BC_CloudAlbum_Detail");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation",operation);
        // page_type is kept only for "photo" files with a non-null photo type, and item_guid only
        // when a guid is given; any other file type sends just operation, version and file type.
        if ("photo".equals(filetype) && photoType != null)
            extras.put("page_type", photoType);
        if (album_guid != null)
            extras.put("item_guid", album_guid);
        extras.put("ver", "2");
        extras.put("file_type", filetype);
        setExtras(extras);
        fillAndReport();
    }
}
