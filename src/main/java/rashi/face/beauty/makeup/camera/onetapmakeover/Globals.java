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
}
