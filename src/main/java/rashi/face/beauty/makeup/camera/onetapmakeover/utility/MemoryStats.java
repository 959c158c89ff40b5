/*
 * Produces memory and account diagnostics as text. Java heap figures come from Runtime, native
 * heap figures from Debug, and total device memory from ActivityManager. Byte counts are shown as
 * megabytes truncated to two decimals. Only logJvmMemory is gated, showing a toast when the memory
 * watcher test option is on.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Toasts;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener;

public final class MemoryStats {

    /**
     * Read once when the class is initialized, so later changes to the test configuration are not
     * seen.
     */
    private static final boolean debugEnabled = TestConfigHelper.getInstance().isEnableMemoryWatcher();

    public static void logJvmMemory() {
        if (!debugEnabled) {
            return;
        }
        Toasts.showText(jvmUsedText());
    }

    private static CharSequence jvmUsedText() {
        return "JVM InUsed:" + formatMb(usedJavaMemory()) + " MB";
    }

    public static String memoryReport() {
        // Sections are joined with newlines, and most sections contain newlines of their own.
        return javaHeapText() + '\n' + accountPushInfo() + '\n' + nativeHeapText() + '\n' + totalMemoryText();
    }

    private static String javaHeapText() {
        return "JU:" + formatMb(usedJavaMemory()) + " MB\n" + "JM:" + formatMb(maxJavaMemory()) + "MB";
    }

    public static String accountPushInfo() {
        return "C:" + AccountManager.getUserId() + "\nPQ:" + PreferenceHelper.getPrefQueue() + "\nPushID: " + PushListener.getPushId();
    }

    public static String nativeHeapText() {
        return "NA:" + formatMb(Debug.getNativeHeapAllocatedSize()) + "MB\n" + "NS:" + formatMb(Debug.getNativeHeapSize()) + "MB";
    }

    private static String totalMemoryText() {
        return "TM:" + getSystemTotalMemoryMb() + " MB";
    }

    public static String getSystemTotalMemoryMb() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Throws if the activity service is unavailable, instead of failing later on a null
        // manager.
        ActivityManager activityManager = Objects.requireNonNull((ActivityManager) Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.getMemoryInfo(mi);
        return formatMb(mi.totalMem);
    }

    private static String formatMb(long bytes) {
        // Truncates rather than rounds; for example, 1,000,000 bytes is 0.9537 MB, which becomes
        // 95 after scaling and the int cast and then 0.95.
        float mbValue = (float) ((int) (bytesToMb(bytes) * 100f)) / 100;
        return String.valueOf(mbValue);
    }

    private static float bytesToMb(long bytes) {
        return (float) (bytes / Math.pow(1024, 2));
    }

    private static long usedJavaMemory() {
        // Used heap is the memory the JVM has currently allocated minus the free part of it, not
        // the maximum heap.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long maxJavaMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
