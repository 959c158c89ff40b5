/*
 * Reports cloud album upload events, one per construction. The public static strings are shared
 * label values.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * CloudAlbum upload log to record upload
 */
public class CloudAlbumUploadLog extends SessionInfo{

    public static String originalType = "original";
    public static String withSkuType = "with_sku";
    public static String uploadType = "upload";
    public static String deleteType = "delete";
    public CloudAlbumUploadLog(String operation, String photoType, String filetype){
        super("BC_CloudAlbum_Upload");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation",operation);
        // photo_type is added only for "photo" files, and unlike the detail event it is added even
        // when photoType is null.
        if("photo".equals(filetype))
            extras.put("photo_type",photoType);
        extras.put("ver","2");
        extras.put("file_type", filetype);
        setExtras(extras);
        fillAndReport();
    }
}
