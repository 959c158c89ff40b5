/*
 * Collects hardware and environment facts about the device and reports some of them as a custom
 * analytics event. Total memory comes from the first line of /proc/meminfo and is cached once
 * parsed. Screen width, height and density are loaded together from the default display into
 * static fields the first time they are needed. Manufacturer and model checks are evaluated once
 * each in lazily loaded holder classes. logDeviceInfo gathers the memory group, heap limit,
 * locale, 64-bit ABI, Play services and Chrome details into one event and sends it only in
 * non-debuggable builds.
 */
package com.pf.common.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.pf.common.PfCommon;
import com.pf.common.predicate.StringPredicates;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtils {

    private static String tag = "DeviceUtils";
    /**
     * Buckets total memory in kB with bounds of n*1024, so 1,000,000 kB falls in (819,200,
     * 1,126,400] and is GROUP_3. The ranges touch without overlapping, so exactly one group
     * matches any value.
     */
    private enum MemoryGroup {
        GROUP_1(Range.atMost(600 * 1024)),
        GROUP_2(Range.openClosed(600 * 1024, 800 * 1024)),
        GROUP_3(Range.openClosed(800 * 1024, 1100 * 1024)),
        GROUP_4(Range.openClosed(1100 * 1024, 2100 * 1024)),
        GROUP_5(Range.greaterThan(2100 * 1024));

        private final Range range;

        MemoryGroup(Range range) {
            this.range = range;
        }

        boolean isInRange(int memoryValue) {
            return range.contains(memoryValue);
        }
    }

    /**
     * Class initialisation runs only on the first access to matches, so each holder checks Build
     * once per process and keeps the answer.
     */
    private static final class PixelDeviceHolder {
        static final boolean matches = isManufacturerAndModel("Google", ImmutableSet.of("Pixel", "Pixel 2", "Pixel XL", "Pixel 2 XL"));
    }

    private static final class LgeDeviceHolder {
        static final boolean matches = isManufacturerAndModel("LGE", ImmutableSet.of("LG-D838", "LG-F350L"));
    }

    private static final class HtcDeviceHolder {
        static final boolean matches = isManufacturerAndModel("HTC", ImmutableSet.of("HTC_M8x", "HTC6525LVW"));
    }

    @Nullable
    private static Integer cachedTotalMemoryKb;

    //Returns system total memory in kb
    @CheckResult
    @Nullable
    @Deprecated
    public static Integer readTotalMemoryKb() {
        // Returns the cached value once parsing has succeeded; a failed parse leaves it null, so
        // later calls read the file again.
        if (null != cachedTotalMemoryKb) {
            return cachedTotalMemoryKb;
        }
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            // Only the first line is read and it must match exactly, e.g. "MemTotal:    3921452
            // kB" yields 3921452; any other first line leaves the result null.
            Matcher value = Pattern.compile("^MemTotal:\\s+(\\d+)\\s+kB$").matcher(line);
            reader.close();
            if (null == value) {
                return cachedTotalMemoryKb;
            }
            if (!value.find() || 1 > value.groupCount()) {
                return cachedTotalMemoryKb;
            }
            cachedTotalMemoryKb = Integer.parseInt(value.group(1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cachedTotalMemoryKb;
    }

    @Nullable
    public static Integer getTotalMemoryKb() {
        return readTotalMemoryKb();
    }

    /**
     * Returns the name of the matching MemoryGroup, or a fixed message when total memory could not
     * be read.
     */
    private static String getMemoryGroupInfo() {
        final Integer memoryTotal = readTotalMemoryKb();

        String memoryInfo = "";
        if (null == memoryTotal) {
            return "Can't collect device memory info";
        }
        for (MemoryGroup group : MemoryGroup.values()) {
            if (group.isInRange(memoryTotal)) {
                memoryInfo = group.toString();
                break;
            }
        }

        return memoryInfo;
    }

    /**
     * Builds the "DeviceInfo" event and sends it outside debuggable builds; the Play services
     * version name is returned in every case, so callers get it even when nothing is sent.
     */
    public static String logDeviceInfo(final boolean playServiceEnable) {
        final String playServiceVersionName = PackageUtils.getGmsVersion();
        // Keeps the text before the first space. A name without a space, including the "N/A"
        // default, is kept whole.
        final String playServiceVersionCode = PackageUtils.getMainVersion(playServiceVersionName);
        final CustomEvent event = new CustomEvent("DeviceInfo");
        event.putCustomAttribute("play_service_version_name", playServiceVersionName);
        event.putCustomAttribute("play_service_ver", playServiceVersionCode);
        event.putCustomAttribute("play_service_enable", Boolean.toString(playServiceEnable));
        event.putCustomAttribute("play_store_install", Boolean.toString(PackageUtils.isPackageEnabled(PfCommon.getContext(), "com.android.vending")));
        event.putCustomAttribute("device_ram_info", getMemoryGroupInfo());
        // The maximum heap size in bytes, converted to megabytes by CapacityUnit.
        event.putCustomAttribute("jvm_max_memory", String.valueOf(CapacityUnit.BYTES.toMegabytes(DeviceUtils.getMaxMemory())));
        putLocaleAttribute(event, "country", Locales.getDefaultLocale().getCountry());
        putLocaleAttribute(event, "language", Locales.getDefaultLocale().getLanguage());

        // Below Lollipop the ABI list stays empty, so "support 64" reports false, the array prints
        // as [], and the Lollipop-only attribute is left out.
        String[] supported64BitAbis = new String[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supported64BitAbis = Build.SUPPORTED_64_BIT_ABIS;
        }
        event.putCustomAttribute("support 64", Boolean.toString(!CollectionUtils.isEmpty(supported64BitAbis)));
        event.putCustomAttribute("supported 64 bit abis", Arrays.toString(supported64BitAbis));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            event.putCustomAttribute("support 64 after LOLLIPOP", Boolean.toString(!CollectionUtils.isEmpty(supported64BitAbis)));
        }

        // The Chrome version defaults to an empty string when the package is missing, and in that
        // case the attribute is skipped.
        final String chromeVersion = PackageUtils.getChromeVersion();
        if (!TextUtils.isEmpty(chromeVersion)) {
            event.putCustomAttribute("chrome_ver", chromeVersion);
        }

        if (!PfCommon.isDebuggable()) {
            Answers.getInstance().logCustom(event);
        }

        return playServiceVersionName;
    }

    /**
     * Null or empty locale parts are sent as "none" rather than as an empty value.
     */
    private static void putLocaleAttribute(final CustomEvent event, final String key, final String attribute) {
        if (TextUtils.isEmpty(attribute)) {
            event.putCustomAttribute(key, "none");
        } else {
            event.putCustomAttribute(key, attribute);
        }
    }
    /**
     * Reads all three display values in one call. Callers load only while a value they check is
     * still zero, so once those values are nonzero they are not read again.
     */
    private static void loadDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) PfCommon.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;
    }

    @Nullable
    public static String getScreenResolution() {
        if (0 == screenWidth || 0 == screenHeight) {
            loadDisplayMetrics();
        }
        if (0 < screenWidth && 0 < screenHeight) {
            // Height comes first: a width of 1080 and a height of 1920 give "1920x1080".
            return String.valueOf(screenHeight) + "x" + String.valueOf(screenWidth);
        } else {
            return null;
        }

    }

    public static int getScreenWidth() {
        if (0 == screenWidth) {
            loadDisplayMetrics();
        }
        return screenWidth;
    }


    public static int getScreenHeight() {
        if (0 == screenHeight) {
            loadDisplayMetrics();
        }
        return screenHeight;
    }

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float density = 0;

    /**
     * The make is compared ignoring case and must not be null. The models are filtered with a
     * predicate built from Build.MODEL, and any model that passes counts as a match.
     */
    public static boolean isManufacturerAndModel(
            final String expectedMake,
            final Collection<String> expectedModels) {
        return Preconditions.checkNotNull(expectedMake).equalsIgnoreCase(Build.MANUFACTURER) &&
                !Collections2.filter(expectedModels, StringPredicates.equalsIgnoreCasePredicate(Build.MODEL)).isEmpty();
    }

    public static boolean isHtcDevice() {
        return HtcDeviceHolder.matches;
    }

    public static boolean isLgDevice() {
        return LgeDeviceHolder.matches;
    }

    public static boolean isNotPixelDevice() {
        return !PixelDeviceHolder.matches;
    }

    public static long getMaxMemory() {
        final Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory();
    }

    public static String getMacAddress() {
        String macAddress = getWifiMacAddress();
        // The Wi-Fi value is used unless it is null, empty or equal to the fixed value compared
        // here; otherwise the network interfaces are scanned.
        if (!TextUtils.isEmpty(macAddress) && !"02:00:00:00:00:00".equals(macAddress)) {
            return macAddress;
        } else {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only an interface named wlan0, in any letter case, is used; if there is
                    // none, the loop ends and the Wi-Fi value is returned.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        // An interface without a hardware address falls back to the Wi-Fi value,
                        // which may be empty.
                        return macAddress;
                    }

                    StringBuilder result = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A
                        // and 0x1B give "0A:1B:" before the trailing colon is removed.
                        result.append(String.format("%02X:", b));
                    }

                    if (result.length() > 0) {
                        result.deleteCharAt(result.length() - 1);
                    }
                    return result.toString();
                }
            } catch (Throwable throwable) {
                // Any failure while listing interfaces is printed, and the Wi-Fi value is
                // returned.
                throwable.printStackTrace();
            }
        }

        return macAddress;
    }

    /**
     * Returns an empty string when the permission is missing, when the service or connection info
     * is absent, or when any call throws, so callers never receive an exception from it.
     */
    @SuppressLint("MissingPermission")
    private static String getWifiMacAddress() {
        try {
            if (ContextCompat.checkSelfPermission(PfCommon.getContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(tag, "No ACCESS_WIFI_STATE permission");
                return "";
            }

            WifiManager wm = (WifiManager) PfCommon.getContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return "";
            }

            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null) {
                return "";
            }

            return wi.getMacAddress();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getAndroidId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Converts the pixel width to dp and treats 600 dp or more as a tablet: 1200 px at density 2.0
     * is 600 dp and counts, while 1080 px at 3.0 is 360 dp and does not. Returns false when the
     * metrics cannot be loaded.
     */
    public static boolean isTablet() {
        if (0 == screenWidth || 0 == screenHeight || 0 == density) {
            loadDisplayMetrics();
        }
        if (0 < screenWidth && 0 < screenHeight && 0 < density) {
            float widthDp = screenWidth / density;
            final float minWidthDp = 600;
            return widthDp >= minWidthDp;
        }

        return false;
    }
}
