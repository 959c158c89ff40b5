/*
 * Wraps PackageManager lookups and launches for this and other packages, and derives the running
 * app's flavour from its package name. The lookup helpers turn missing packages into false, zero,
 * null or a default string instead of exceptions. getAppFlavor maps the package name to a flavour
 * code once and caches it. Every flavour test, the short-name mapping and the ad and campaign
 * switches are substring checks on that cached code. Store links try a market URI first and fall
 * back to a web redirect for a few known packages.
 */
package com.pf.common.android;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.google.common.base.Preconditions;
import com.pf.common.PfCommon;
import com.pf.common.R;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

public final class PackageUtils {
    public static String TAG = "PackageUtils";

    /**
     * Holds the channel id, name resource and importance for notification channels, which exist
     * from API 26; DEFAULT is the only entry.
     */
    @TargetApi(26)
    public enum NotificationChannelConfig {
        DEFAULT ("Channel_Default", R.string.pfcommon_notification_channel_name, NotificationManager.IMPORTANCE_DEFAULT),
        ;

        public final String id;
        public final int nameResId;
        public final int importance;

        NotificationChannelConfig(String id, @StringRes int nameResId, int importance) {
            this.id = id;
            this.nameResId = nameResId;
            this.importance = importance;
        }
    }

    /**
     * Find activity which can handle the given action and category, it uses intent to do matching. Return null if failed.
     */
    @Nullable
    public static ActivityInfo findActivityInfo(final PackageManager packageManager, final String packageName, final String action, final String category) {
        return findActivityInfoWithType(packageManager, packageName, action, category, null);
    }

    /**
     * Find activity which can handle the given action and category and type, it uses intent to do matching. Return null if failed.
     */
    public static ActivityInfo findActivityInfoWithType(final PackageManager packageManager, final String packageName, final String action, final String category, final String type) {
        // Both checks throw NullPointerException with the given message before any query is made.
        Preconditions.checkNotNull(packageManager, "packageManager can't be null");
        Preconditions.checkNotNull(packageName, "packageName can't be null");

        Intent intent;
        if (action == null) {
            intent = new Intent();
        } else {
            intent = new Intent(action);
        }
        intent.addCategory(category);
        if (type != null) {
            intent.setType(type);
        }

        // GET_RESOLVED_FILTER fills in ri.filter. A result with no filter, or whose filter lacks
        // the action or the category, is skipped, and the first match from the given package is
        // returned in query order.
        for (ResolveInfo ri : packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)) {
            ActivityInfo ai = ri.activityInfo;

            IntentFilter ifilter = ri.filter;
            if (ifilter != null && ifilter.hasAction(action) && ifilter.hasCategory(category)) {
                if (ai.packageName.equals(packageName)){
                    return ai;
                }
            }
        }

        return null;
    }

    /** True when the package is installed (enabled or not); false for null arguments. */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which gives false;
     * otherwise the result is the application's enabled flag, so an installed but disabled package
     * is also false.
     */
    public static boolean isPackageEnabled(final Context context, final String packageName) {
        if (context == null || packageName == null) {
            return false;
        }

        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean openStoreListing(final Context context, final String packageName, final String utmSource, final String utmCampaign) {
        return openStoreListingWithFlags(context, packageName, utmSource, utmCampaign, false);
    }

    /**
     * Opens the store listing through a market URI that carries the package id and a referrer
     * built from the two utm values; source a and campaign b give utm_source=a&utm_campaign=b.
     * Returns true once an activity has been started.
     */
    public static boolean openStoreListingWithFlags(final Context context, final String packageName, final String utmSource, final String utmCampaign, boolean newTaskFlag) {
        if (context == null) {
            return false;
        }

        final HttpRequest request = new HttpRequest("market://details");
        request.addFormField("id", packageName);
        request.addFormField("referrer", "utm_source=" + utmSource + "&utm_campaign=" + utmCampaign);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.buildUrl()));
        if (newTaskFlag) {
            // With newTaskFlag the target starts in a new task, and that task is cleared first; a
            // new task is what lets a context that is not an activity start it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String storeUrl;
            if ("xxxxxxxxxxxxxx".equals(packageName)) {
                HttpRequest storeRequest = new HttpRequest("https://www.app-redirect.example/bcapp");
                // The referrer is added to this redirect only for the source "BCPost".
                if ("BCPost".equals(utmSource)) {
                    storeRequest.addFormField("referrer", "utm_source=" + utmSource + "&utm_campaign=" + utmCampaign);
                }
                storeUrl = storeRequest.buildUrl();
            } else if ("com.example.flagshipapp".equals(packageName)) {
                storeUrl = "https://www.app-redirect.example/ymkapp";
            } else if ("xxxxxxxxxxxxxxxxxx".equals(packageName)) {
                storeUrl = "https://www.app-redirect.example/ycpapp";
            } else if ("xxxxxxxxxxxxxx".equals(packageName)) {
                storeUrl = "https://www.app-redirect.example/ycnapp";
            } else if ("xxxxxxxxxxxxxx".equals(packageName)) {
                storeUrl = "https://www.app-redirect.example/ycvapp";
            } else {
                return false;
            }

            // Every fallback URL also gets the package id; a failure to start it is logged and
            // reported as false.
            HttpRequest storeRequest = new HttpRequest(storeUrl);
            storeRequest.addFormField("id", packageName);
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeRequest.buildUrl())));
            } catch (Throwable t) {
                Log.e(TAG, "Error! Go to store page fail!", t);
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static boolean launchApp(final Context context, final String packageName) {
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            Intent launchIntent;
            // A package with no launch intent is treated like a missing one, so both cases return
            // false; exceptions thrown by startActivity itself are not caught here.
            if ((launchIntent = packageManager.getLaunchIntentForPackage(packageName)) == null) {
                throw new PackageManager.NameNotFoundException();
            }

            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(launchIntent);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isBetaBuild(Context context) {
        // Any package name that contains "beta" anywhere counts.
        return context.getPackageName().contains("beta");
    }

    @Deprecated
    public static int getVersionCode(Context context, String packageName) {
        // The context argument is ignored; the shared PfCommon context is used instead.
        return getVersionCodeOfPackage(packageName);
    }

    public static int getVersionCodeOfPackage(String packageName) {
        PackageManager packageManager = PfCommon.getContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Gives 0 for a package that is not installed.
            return 0;
        }

        return packageInfo.versionCode;
    }

    /**
     * Set on the first getAppFlavor call and reused for the life of the process.
     */
    private static String cachedFlavor;
    /**
     * Reads the package name through PfCommon's context, so that context must be available before
     * the first call.
     */
    public static String getAppFlavor() {
        if (null != cachedFlavor) {
            return cachedFlavor;
        }
        final String packageName = PfCommon.getContext().getPackageName();
        // The checks run in order and the first substring match wins; a package name that matches
        // none becomes the flavour itself.
        if (packageName.contains("xxxxxxxxxxxxxxxxxx")) {
            cachedFlavor = "YCP";
        } else if (packageName.contains("com.example.flagshipapp")) {
            cachedFlavor = "YMK";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YCN";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YBC";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YCL";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YCF";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YBC";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "AMB";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YCV";
        } else if (packageName.contains("xxxxxxxxxxxxxx")) {
            cachedFlavor = "YMK4B";
        } else {
            cachedFlavor = packageName;
        }
        return cachedFlavor;
    }

    /**
     * A case-sensitive substring test on the cached flavour code, so "YMK" also matches "YMK4B",
     * and a flavour that fell back to a package name may match too.
     */
    public static boolean matchesFlavor(@NonNull final CharSequence pkgName) {
        final String flavor = getAppFlavor();
        return flavor != null && flavor.contains(pkgName);
    }

    public static boolean isYbcFlavor() {
        return matchesFlavor("YBC");
    }

    public static boolean isYmkFlavor() {
        final String flavor = "YMK";
        // The substring test alone would accept YMK4B, so that code is excluded explicitly.
        return matchesFlavor(flavor) && !"YMK4B".equalsIgnoreCase(getAppFlavor());
    }

    public static boolean isYcpFlavor() {
        return matchesFlavor("YCP");
    }

    /**
     * Same test as isYbcFlavor.
     */
    public static boolean isYbcAppFlavor() {
        return matchesFlavor("YBC");
    }

    public static boolean isYcnFlavor() {
        return matchesFlavor("YCN");
    }

    public static boolean isYcfFlavor() {
        return matchesFlavor("YCF");
    }

    public static boolean isAmbFlavor() {
        return matchesFlavor("AMB");
    }

    public static boolean isYcvFlavor() {
        return matchesFlavor("YCV");
    }

    public static boolean isYmk4bFlavor() { return matchesFlavor("YMK4B");
    }

    /** The community runs as its own app, not inside another flavour's screens. */
    public static boolean isStandaloneApp() {
        return isYbcAppFlavor();
    }

    /** The business flavour shows no ads. */
    public static boolean isAdDisabled() {
        return isYmk4bFlavor();
    }

    /** The business flavour shows no campaign banners either. */
    public static boolean isCampaignDisabled() {
        return isYmk4bFlavor();
    }

    /**
     * True if either the release or the beta package is installed and enabled.
     */
    public static boolean isYmkInstalled() {
        return isPackageEnabled(PfCommon.getContext(), "com.example.flagshipapp")
                || isPackageEnabled(PfCommon.getContext(), "com.example.flagshipappbeta");
    }

    public static boolean isYcnInstalled() {
        // Applies the same check as isYmkInstalled to the two packages named here.
        return isPackageEnabled(PfCommon.getContext(), "xxxxxxxxxxxxxx") || isPackageEnabled(PfCommon.getContext(), "xxxxxxxxxxxxxx");
    }

    /**
     * Order matters, because the first passing test decides. The YBC flavour maps to "ycs", YMK4B
     * skips the first branch and reaches "ymk4b", and no match gives an empty string.
     */
    public static String getFlavorShortName() {
        if (isYmkFlavor()) {
            return "ymk";
        } else if (isYcpFlavor()) {
            return "ycp";
        } else if (isYbcAppFlavor()) {
            return "ycs";
        } else if (isYcnFlavor()) {
            return "ycn";
        } else if (isYcfFlavor()) {
            return "ycf";
        } else if (isAmbFlavor()) {
            return "amb";
        } else if (isYcvFlavor()) {
            return "ycv";
        } else if (isYmk4bFlavor()) {
            return "ymk4b";
        }

        return "";
    }

    /**
     * Takes lowercase short names; a "bc" suffix and "ycs" map to the same package as the base
     * name. Unknown names give null, and a null flavour throws NullPointerException from the
     * string switch.
     */
    public static String getPackageNameForFlavor(@NonNull String flavor) {
        String packageName = null;
        switch (flavor) {
            case "ycp":
            case "ycpbc":
                packageName = "xxxxxxxxxxxxxxxxxx";
                break;
            case "ymk":
            case "ymkbc":
                packageName = "com.example.flagshipapp";
                break;
            case "ybc":
            case "ybcbc":
            case "ycs":
                packageName = "xxxxxxxxxxxxxx";
                break;
            case "ycn":
            case "ycnbc":
                packageName = "xxxxxxxxxxxxxx";
                break;
            case "ycf":
            case "ycfbc":
                packageName = "xxxxxxxxxxxxxx";
                break;
            case "amb":
            case "ambbc":
                packageName = "xxxxxxxxxxxxxx";
                break;
            case "ycv":
            case "ycvbc":
                packageName = "xxxxxxxxxxxxxx";
                break;
            case "ymk4b":
                packageName = "xxxxxxxxxxxxxx";
        }
        return packageName;
    }

    public static boolean hasImageCaptureHandler(PackageManager packageManager) {
        // True when one specific package has an activity that handles ACTION_IMAGE_CAPTURE in the
        // default category.
        return null != findActivityInfo(packageManager, "xxxxxxxxxxxxxxxxxx", MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
    }

    public static String getChromeVersion() {
        return getPackageVersionName("com.android.chrome", "");
    }

    /**
     * Chrome and WebView default to an empty string when absent, while this lookup defaults to
     * "N/A", the same default getMainVersion uses.
     */
    public static String getGmsVersion() {
        return getPackageVersionName("com.google.android.ads.gms", "N/A");
    }

    public static String getWebViewVersion() {
        return getPackageVersionName("com.google.android.webview", "");
    }

    //Get package version name, default value when no package name installed.

    public static String getPackageVersionName(@NonNull String packageName, @NonNull String defaultVersion) {
        // Any failure, including a missing package, yields defaultVersion; an installed package's
        // versionName is returned even when it is null.
        try {
            PackageInfo packageInfo = PfCommon.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Throwable t) {
            return defaultVersion;
        }
    }

    @NonNull
    public static String getMainVersion(@Nullable String version) {
        String mainVersion = "N/A";
        try {
            if (version != null && version.contains(" ")) {
                mainVersion = version.substring(0, version.indexOf(" "));
            } else if (version != null) {
                mainVersion = version;
            }
        } catch (Exception e) {
            Log.e(TAG, "getMainVersion", e);
        }

        return mainVersion;
    }
}
