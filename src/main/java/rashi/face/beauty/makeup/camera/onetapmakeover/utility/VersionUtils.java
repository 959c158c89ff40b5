/*
 * Parses major.minor.patch strings into Version values, orders them, and caches the newest version
 * saved in quick-launch preferences. loadSavedVersion fills the cache at most once per process.
 * Until it has run, or when the saved text does not parse, getCachedVersion returns
 * Version.INVALID and isNewerThanCurrent returns false. isUpdateAvailable compares two version
 * strings directly, without the cache.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.pf.common.utility.Log;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class VersionUtils {
    public static final Version MINIMUM_VERSION = new Version(5, 30, 0);

    /**
     * Orders by major, then minor, then patch, using subtraction. For 5.30.0 against 5.29.9 the
     * minors give 30 - 29 = 1, so the first is larger.
     */
    public static final Comparator<Version> VERSION_COMPARATOR = new Comparator<Version>() {

        @Override
        public int compare(Version lhs, Version rhs) {
            if (Objects.equal(lhs, rhs)) {
                return 0;
            } else if (lhs.major != rhs.major) {
                return lhs.major - rhs.major;
            } else if (lhs.minor != rhs.minor) {
                return lhs.minor - rhs.minor;
            } else {
                return lhs.patch - rhs.patch;
            }
        }
    };

    /**
     * Stays INVALID until loadSavedVersion parses a saved version.
     */
    private static Version cachedVersion = Version.INVALID;

    private static boolean versionChecked = false;

    public static void loadSavedVersion() {
        if (versionChecked) {
            return;
        }
        try {
            String savedVersion = QuickLaunchPreferenceHelper.getSavedVersion();
            if (TextUtils.isEmpty(savedVersion)) {
                return;
            }
            String newestVersion = savedVersion;
            // The saved text may hold several versions separated by ';', and the last one is used:
            // "5.29.0;5.30.1" gives "5.30.1". With no ';', or a ';' only at index 0, the whole
            // string is parsed, so ";5.30.1" fails the pattern and becomes INVALID.
            int latestVersionIndex = newestVersion.lastIndexOf(";");
            if (latestVersionIndex > 0) {
                newestVersion = newestVersion.substring(latestVersionIndex + 1, savedVersion.length());
            } else {
                newestVersion = newestVersion.substring(0, savedVersion.length());
            }
            cachedVersion = parseVersion(newestVersion);
        } finally {
            // Set in finally, so an empty saved value, a parse failure or an exception still
            // counts as the one attempt.
            versionChecked = true;
        }
    }

    public static Version getCachedVersion() {
        return cachedVersion;
    }

    public static Version parseVersion(CharSequence version) {
        if (TextUtils.isEmpty(version)) {
            return Version.INVALID;
        }
        Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-?[\\w|\\W]*?$");
        Matcher matcher = pattern.matcher(version);

        if (!matcher.matches()) {
            return Version.INVALID;
        }

        int matchedGroup = 1;
        int[] versions = new int[3];
        for (int i = 0; i < versions.length; i++) {
            // 1st group begins at 1
            versions[i] = Integer.parseInt(matcher.group(matchedGroup++));
        }
        return new Version(versions[0], versions[1], versions[2]);
    }

    /**
     * Returns true only when both strings parse and the build is strictly older. "5.30.0" against
     * "5.31.0-rc" gives true; equal versions give false.
     */
    public static boolean isUpdateAvailable(CharSequence buildVersion, CharSequence newestVersion) {
        Version build = parseVersion(buildVersion);
        // INVALID is checked by identity, because parseVersion returns that very instance on
        // failure.
        if (build == Version.INVALID) {
            Log.e("VersionUtils", "Build version \"" + buildVersion + "\" is a invalid version.");
            return false;
        }
        Version newest = parseVersion(newestVersion);
        if (newest == Version.INVALID) {
            Log.e("VersionUtils", "Latest version \"" + newestVersion + "\" is a invalid version.");
            return false;
        }

        if (VERSION_COMPARATOR.compare(build, newest) >= 0) {
            Log.i("VersionUtils", "Newest build!!");
            return false;
        }
        return true;
    }

    public static boolean isNewerThanCurrent(Version newerVersion) {
        // Identity check: with no cached version the result is false, whatever is passed.
        return (Version.INVALID != getCachedVersion()) && newerVersion.isNewerThan(getCachedVersion());
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    //---------------------
    // nested class
    //---------------------
    public static final class Version {
        public static final Version INVALID = new Version(0, 0, 0);

        public final int major;
        public final int minor;
        public final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o instanceof Version) {
                Version lhs = this;
                Version rhs = (Version) o;
                return lhs.major == rhs.major && lhs.minor == rhs.minor && lhs.patch == rhs.patch;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(major, minor, patch);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }

        /**
         * Strictly greater in major, minor, patch order; equal versions are not newer.
         */
        boolean isNewerThan(Version otherVersion) {
            return (major > otherVersion.major) ||
                    ((major == otherVersion.major) && (minor > otherVersion.minor)) ||
                    ((major == otherVersion.major) && (minor == otherVersion.minor) &&
                            (patch > otherVersion.patch));
        }
    }
}
