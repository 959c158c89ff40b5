package com.renvivel.utility;

import com.torletro.beautycircle.BcLib;

/**
 * The startup work that BcLib runs once on a background thread: it caches the app's version name
 * (BcLib.getAppVersionName is null until then) and restores the server mode saved by
 * BcLib.saveServerMode into memory.
 */
public final class StartupTasks {

    private StartupTasks() {
    }

    public static void execute() {
        BcLib.readVersionName();
        BcLib.setServerMode(BcLib.getStoredServerMode());
    }
}
