package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.PfCommon;

import java.io.File;
import java.util.Collections;

/**
 * The application: the app's context for code that has none, and the main thread's handler.
 */
public class Globals extends Application {

    private static volatile Globals instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Globals() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The common layer (its context, activity tracking, native library list) first of all.
        PfCommon.init(this, Collections.<String>emptyList());
    }

    public static Globals getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** Runs the task now when on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /** The folder of the app's working files, made when missing. */
    public static String getWorkingFolder() {
        File folder = new File(instance.getFilesDir(), "working");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** Set from the init call's answer: whether the server's switch is on. */
    public static volatile boolean isSwitchOn;

    /** The app's version name from its package, or "" when it can't be read. */
    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The folder of temporary files, made when missing. */
    public static String getTempFolderPath() {
        File folder = new File(instance.getCacheDir(), "temp");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** The folder of the app's downloaded and saved data, in its own storage. */
    public static String getDataFolder() {
        return instance.getFilesDir().getAbsolutePath();
    }

    /** The data folder on shared (external) storage, or the own one when there is none. */
    public static String getAlternateDataFolder() {
        File external = instance.getExternalFilesDir(null);
        return external != null ? external.getAbsolutePath() : getDataFolder();
    }

    public static String getThumbnailFolder() {
        return getDataFolder() + File.separator + "thumbnail";
    }

    public static String getAlternateThumbnailFolder() {
        return getAlternateDataFolder() + File.separator + "thumbnail";
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
