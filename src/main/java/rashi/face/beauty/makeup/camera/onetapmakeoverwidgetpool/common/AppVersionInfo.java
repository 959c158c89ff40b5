package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.content.Context;
import android.content.pm.PackageInfo;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * The app's version as its package states it: the version name ("5.12.1") that version checks
 * parse, and the build (version code) that the about page shows beside it.
 */
public final class AppVersionInfo {

    private AppVersionInfo() {
    }

    public static String getVersionName() {
        return Globals.getVersionName();
    }

    /** The same text as getVersionName; callers compare it with a server's minimum version. */
    public static String getVersion() {
        return getVersionName();
    }

    /** The version code, or "" when the package can't be read. */
    public static String getBuildInfo() {
        try {
            Context context = Globals.getInstance();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "";
        }
    }
}
