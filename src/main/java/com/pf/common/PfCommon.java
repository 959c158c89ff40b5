package com.pf.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.pf.common.android.ActivityTracker;
import com.pf.common.android.PackageUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.BufferedReader;
import java.io.File;
import java.util.List;

public final class PfCommon {

    /**
     * Serializes the lookup-then-create in ensureNotificationChannel so two threads don't
     * interleave on the same channel id.
     */
    private static final Object lock = new Object();

    // "init" writes, other reasd and it's okay to see stale values.
    private static volatile Context appContext;
    private static volatile boolean debuggable;
    private static volatile long initTimeMillis;

    private static final Handler mainHandler;

    public static final boolean mainLooperAvailable;

    static {
        Handler h = null;

        // Only a RuntimeException whose message contains "not mocked" is swallowed, leaving
        // mainHandler null. Any other failure propagates out of class initialization.
        try {
            h = new Handler(Looper.getMainLooper());
        } catch (RuntimeException e) {
            if (! e.getMessage().contains("not mocked")) {
                throw e;
            }
            // ignore
        }

        mainHandler = h;
        // When false, isMainThread() treats every thread as main, so runOnMainThread always runs
        // inline.
        mainLooperAvailable = mainHandler != null;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static long getInitTimeMillis() {
        return initTimeMillis;
    }

    /*
     * This method should be called before anything else in the process is called, otherwise there is risk of incorrectly initialized state.
     */
    public static void init(Context applicationContext, List<String> nativeLibraries) {
        // Taken first. AppLifePolicy treats cache entries last updated before this time as
        // expired.
        initTimeMillis = System.currentTimeMillis();

        // Store the application context rather than a passed Activity, so the kept reference is
        // valid for the whole process.
        final Context tempApplicationContext = applicationContext.getApplicationContext();
        if (tempApplicationContext != null) {
            appContext = tempApplicationContext;
        } else {
            // For some reasons, Context.getApplicationContext() may returns null.
            // Fallback to whatever application context we were passed.
            Log.e("PfCommons", "What the hell!!! Context.getApplicationContext() returned null.");
            appContext = applicationContext;
        }

        debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Must precede the first NativeEngine access, whose constructor reads this list.
        NativeLibraries.setLibraries(nativeLibraries);

        // make sure ActivityTracker is active if the context is an Application object.
        if (applicationContext instanceof Application) {
            // Uses the object passed in, not appContext. Other context types skip lifecycle
            // tracking.
            ActivityTracker.registerLifecycle((Application)applicationContext);
        }
    }

    /**
     * Retrieve the application context.
     * @return The application context that is valid for the duration of the current process.
     *
     */
    public static Context getContext() {
        if (appContext == null) {
            // Fails at first use rather than returning null, so a missing init() is visible at
            // once.
            throw new IllegalStateException("PfCommon.init() must be called first.");
        }
        return appContext;
    }


    /**
     * Run on main thread.
     * @param _runnable The runnable.
     * If the current thread is the UI thread, the runnable is executed right away. Otherwise, the runnable is posted to the main thread.
     */
    public static void runOnMainThread(Runnable _runnable) {
        if (isMainThread()) {
            // Runs synchronously on the main thread instead of posting, so the work completes
            // before this call returns.
            _runnable.run();
        } else {
            postToMainThread(_runnable);
        }
    }
    
    /**
     * Find out if the current thread is the main thread.
     */
    public static boolean isMainThread() {
        // There is no main thread when running unit test. Consider every thread as "main".
        return ! mainLooperAvailable || Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Post to main thread.
     */
    public static boolean postToMainThread(Runnable r) {
        // Handler.post returns false when the main looper is quitting and the runnable will not
        // run.
        return mainHandler.post(r);
    }

    public static boolean postToMainThreadDelayed(Runnable r, long delayMillis) {
        return mainHandler.postDelayed(r, delayMillis);
    }

    /**
     * Remove previously posted runnable.
     */
    public static void removeFromMainThread(Runnable r) {
        // Removes only pending posts of this same Runnable instance. A run already in progress is
        // not stopped.
        mainHandler.removeCallbacks(r);
    }



    /**
     * Determine whether this is running in the main (first) process of the app.
     * See {@link #isMainProcess(android.content.Context)} for details.
     */
    public static boolean isMainProcessOfApp() {
        return isMainProcess(getContext());
    }

    /**
     * Determine whether the current process is the main process of the app, i.e. whether its name is the
     * process name configured for the application.
     * <p/>
     * The current process is looked up in the running processes, then in the running services,
     * and as last resort its name is read from the cmdline.
     *
     * @return {@code true} if the process is the main process.
     */
    public static boolean isMainProcess(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        final String processName = appInfo.processName;
        // Report a missing process name.
        if (TextUtils.isEmpty(processName)) {
            // Only logged. The comparisons below still run with the empty or null name.
            Log.wtf("PfCommons", "isMainProcess", new PackageManager.NameNotFoundException(
                    "Can't find process name. processName=" + appInfo.processName + ", packageName=" + appInfo.packageName));
        }

        // Each lookup reports failure with AssertionError, which is caught so the next source is
        // tried. Only the last step's AssertionError reaches the caller.
        try {
            return findRunningProcessInfo(context).processName.equals(processName);
        } catch (AssertionError e) {
            // Couldn't find the process through ActivityManager; try the running services.
            Log.d("PfCommons", "isMainProcess", e);
        }
        
        try {
            // Check when running from service.
            return findRunningServiceInfo(context).process.equals(processName);
        } catch (AssertionError e) {
            // Fall through.
            Log.d("PfCommons", "isMainProcess", e);
        }

        // May throw AssertionError if neither cmdline nor the application info yields a name.
        return isMainProcessLastResort();
    }

    private static boolean isMainProcessLastResort() {
        final String currentProcessName = readCmdlineProcessName();
        // Falls back to the package name when the manifest sets no process name.
        final String contextProcessName = getProcessName(getContext());
        Log.d("PfCommons", "isMainProcessLastResort::currentProcessName=" + currentProcessName + ", contextProcessName=" + contextProcessName);
        return currentProcessName.equals(contextProcessName);
    }

    private static String readCmdlineProcessName() {
        int pid = android.os.Process.myPid();
        File cmdline = new File("/proc/" + pid + "/cmdline");
        BufferedReader reader = null;
        String cmd;
        try {
            reader = Files.newReader(cmdline, Charsets.UTF_8);
            // An empty file makes readLine() return null, and the resulting exception is mapped to
            // AssertionError below. trim() also drops trailing NUL characters, which are below
            // U+0020.
            cmd = reader.readLine().trim();
        } catch (Throwable e) {
            // Any failure becomes AssertionError, the one type isMainProcess catches between
            // steps.
            throw new AssertionError("Can't read file \"cmdline\".");
        } finally {
            IO.closeQuietly(reader);
        }
        if (TextUtils.isEmpty(cmd)) {
            throw new AssertionError("\"cmdline\" is empty.");
        }
        return cmd;
    }

    private static String getProcessName(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // An app without an explicit process name runs in a process named after its package.
        if (!TextUtils.isEmpty(appInfo.processName)) {
            return appInfo.processName;
        }
        if (!TextUtils.isEmpty(appInfo.packageName)) {
            return appInfo.packageName;
        }
        throw new AssertionError("Can't find process name. processName=" + appInfo.processName + ", packageName=" + appInfo.packageName);
    }

    /**
     * Retrieves a {@code ActivityManager.RunningAppProcessInfo} describing the current process.
     * This is a convenience method for calling {@link #findRunningProcessInfo(Context)}.
     */
    public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo() {
        return findRunningProcessInfo(getContext());
    }

    /**
     * Retrieve a {@code ActivityManager.RunningAppProcessInfo} describing the current process. The {@code ActivityManager} service must be available through the specified context.
     */
    public static ActivityManager.RunningAppProcessInfo findRunningProcessInfo(Context context) {
        final int currentPid = android.os.Process.myPid();

        final List<ActivityManager.RunningAppProcessInfo> runningProcesses =((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // getRunningAppProcesses() may return null.
        if (runningProcesses == null) {
            throw new AssertionError("No running processes.");
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // Matched by PID, so the entry describes this process even if the app runs several.
            if (processInfo.pid == currentPid) {
                return processInfo;
            }
        }

        throw new AssertionError("Can't find process info. PID=" + android.os.Process.myPid());
    }

    /**
     * Retrieve a {@code ActivityManager.RunningServiceInfo} describing the current process. The {@code ActivityManager} service must be available through the specified context.
     */
    public static ActivityManager.RunningServiceInfo findRunningServiceInfo(Context context) {

        final int currentPid = android.os.Process.myPid();

        // Integer.MAX_VALUE asks for every running service with no cap. The first service in this
        // process decides the name.
        final List<ActivityManager.RunningServiceInfo> runningServices =((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if (serviceInfo.pid == currentPid) {
                return serviceInfo;
            }
        }

        throw new AssertionError("Can't find service info. PID=" + android.os.Process.myPid());
    }


    /**
     * Check whether the passed in activity is the only activity of the top task.
     */
    /**
     * Whether a "resume" link should bring the app's start screen up: the activity that got the
     * link is the root of its task (no screen of the app is there to return to).
     */
    public static boolean canResume(Activity activity) {
        return activity != null && activity.isTaskRoot();
    }

    public static boolean isTopActivity(Activity activity) {
        boolean isTop = false;
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Only entry 0, the most recent task, is examined. 10 caps the list size.
            List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(10);

            // True only when the top task holds exactly one activity and that activity is this
            // class. An empty list throws and yields false.
            if (taskInfos.get(0).numActivities == 1 && taskInfos.get(0).topActivity.getClassName().equals(activity.getClass().getName())) {
                isTop = true;
            }
        } catch (Exception e) {
            // Any failure leaves isTop false.
            e.printStackTrace();
        }

        return isTop;
    }

    /**
     * Get default notification channel. For Android O and up only.
     */
    @TargetApi(26)
    public static NotificationChannel getDefaultNotificationChannel() {
        return ensureNotificationChannel(PackageUtils.NotificationChannelConfig.DEFAULT.id,
                getContext().getString(PackageUtils.NotificationChannelConfig.DEFAULT.nameResId), NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Create notification channel, or get existing notification channel. For Android O and up only.
     * @param channelId Channel id
     * @param channelName Channel name.
     * @param importance Importance of the notification channel.
     * @return NotificationChannel object.
     */
    @TargetApi(26)
    public static NotificationChannel ensureNotificationChannel(String channelId, String channelName, int importance) {
        synchronized (lock) {
            try {
                // Only apps targeting API 26 and up use notification channels.
                if (getContext().getApplicationInfo().targetSdkVersion >= 26) {
                    // Reached only when the app targets API 26 or higher. Older targets fall
                    // through and get null.
                    NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);

                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

                    if (channel == null) {
                        channel = new NotificationChannel(channelId, channelName, importance);
                        notificationManager.createNotificationChannel(channel);
                    } else {
                        // An empty name never replaces the current one. Re-creating an existing
                        // channel id only updates its name and description, so importance chosen
                        // by the user is kept.
                        if (!TextUtils.isEmpty(channelName) && !channelName.equals(channel.getName())) {
                            channel.setName(channelName);
                            notificationManager.createNotificationChannel(channel);
                        }
                    }
                    return channel;
                }
            } catch (Throwable e) {
                Log.d("PfCommons", "" + e);
                // Callers must handle null both on failure and for older targets.
                return null;
            }
        }
        return null;
    }

    /**
     * Find the Activity wrapped by the context.
     * Returns null if there is none, e.g. for the application context.
     */
    public static Activity findActivity(Context context) {
        // Walks the ContextWrapper chain until a base context is an Activity or is not a wrapper.
        // An application context ends with null.
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
