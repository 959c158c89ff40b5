/*
 * Reports BC_Setting with an operation and a file type. The static strings hold the values callers
 * can pass for the backup operations and the file types.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class SettingEvent extends SessionInfo {
    /**
     * Public and non-final, so any code can reassign these values.
     */
    public static String enableBackup = "enable_backup";
    public static String disableBackup = "disable_backup";
    public static String video = "video";
    public static String photo = "photo";
    /**
     * Initialised before the constructor body runs, so ver is 2.
     */
    final String version = "2";


    public SettingEvent(String operation, String fileType) {
        super("BC_Setting");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("file_type", fileType);
        extras.put("ver", version);

        this.setExtras(extras);
        fillAndReport();
    }
}
