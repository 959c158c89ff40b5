/*
 * Holds timestamp formats and the path of the app-private Logger directory for log files.
 */
package com.renvivel.billing;

import com.pf.common.PfCommon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogFiles {
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US);

    /**
     * The path ends with a separator, so a file name can be appended directly. It is null if
     * looking up the context throws.
     */
    public static String getLogDirectory() {
        try {
            return PfCommon.getContext().getFilesDir().getPath() + File.separator + "Logger" + File.separator;
        } catch (Exception e) {
            return null;
        }
    }
}
