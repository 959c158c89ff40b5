package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.request.target.ViewTarget;
import com.pf.common.PfCommon;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.OneOnOneUploadRecordService;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

/**
 * The application: the app's context for code that has none, and the main thread's handler.
 */
public class Globals extends Application {

    private static volatile Globals instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<Activity> activities = new ArrayList<>();
    private static final List<Runnable> finishTasks = new ArrayList<>();
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * The features this build has, as bits: NetworkManager2 schedules the rule notifications'
     * campaigns only with both 1 and 4 set. This build has both.
     */
    public static final int buildFlags = 5;

    /** The day format the logs print dates in (one per thread: SimpleDateFormat is not thread-safe). */
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /** Uploads the one-on-one calls' audio records while the network is up (once enabled). */
    public static final OneOnOneUploadRecordService.UploadServiceConnector uploadJob = new OneOnOneUploadRecordService.UploadServiceConnector();

    private static final FragmentWatcher fragmentWatcher = new FragmentWatcher();

    static {
        // Glide's view targets keep their request under their own tag id (the app sets the plain
        // tag of the views it loads into, e.g. the look thumbnails), as later Glide does by default.
        ViewTarget.setTagId(R.id.glide_custom_view_target_tag);
    }

    /**
     * Hears of fragments that are destroyed, to find those still held afterwards. Leak checking
     * belongs to debug builds; in this build the calls do nothing.
     */
    public static final class FragmentWatcher {
        public void watch(Object destroyed) {
        }

        public void onFragmentDestroyed(Object fragment) {
        }
    }

    public static FragmentWatcher getFragmentWatcher() {
        return fragmentWatcher;
    }

    public static FragmentWatcher getFragmentTracker() {
        return fragmentWatcher;
    }

    /** The screens that loading dialogs and network errors are shown for. */
    public enum ActivityType {
        SINGLE,
        EditView,
        Notice,
        BeautyTipCategory,
        BeautyTipFilm,
        BeautyTipOneFilm,
        ExtraDownloadCategory,
        SINGLE_TOP_WEB_VIEWER
    }

    /** The name of the page last left (paused); null while a page is shown again. */
    private volatile String pausedPage;
    /** The launcher while it is created; null after it is destroyed. */
    private volatile WeakReference<Activity> launcherActivity = new WeakReference<>(null);
    /** The path of the photo picked for editing; null when none is picked. */
    private volatile String sourcePath;
    /** The feedback settings the feedback screens share (their attachments are reset per report). */
    private NetworkFeedback.FeedbackConfig feedbackConfig;

    public Globals() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The common layer (its context, activity tracking, native library list) first of all.
        PfCommon.init(this, Collections.<String>emptyList());
        // Pushes and the rule-based notifications (their alarm, boot and network receivers) are shown by the app's push listener.
        rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener pushListener = new rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener();
        com.pf.common.push.PushManager.initialize(this, pushListener);
        com.renvivel.rulenotification.RuleNotificationManager.setPushListener(pushListener);
        com.renvivel.rulenotification.RuleNotificationManager.init();
        // The live shows' library gets the signed-in account's provider (its rooms ask it).
        BcLib.initDaltaRex();
        // The consultation with beauty advisors is offered (its server is named by the BeautyCircle init).
        DoNetworkManager.setConsultationEnabled(true);
        // The chat module, for the signed-in user; it follows the sign-ins and sign-outs.
        BcLib.initUModule(this);
    }

    /** For code that may run before onCreate: the common layer is set up when it isn't yet. */
    public static synchronized void ensureInitialized() {
        if (PfCommon.getInitTimeMillis() == 0 && instance != null) {
            PfCommon.init(instance, Collections.<String>emptyList());
        }
    }

    public static synchronized void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The newest edit view still registered, or null. */
    public EditViewActivity getEditViewActivity() {
        synchronized (Globals.class) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i) instanceof EditViewActivity) {
                    return (EditViewActivity) activities.get(i);
                }
            }
        }
        return null;
    }

    /** The registered screen of that type (the edit view for EditView); null when none is. */
    public Activity getActivity(ActivityType type) {
        return type == ActivityType.EditView ? getEditViewActivity() : null;
    }

    /** The shared feedback config; null while there is no application (context). */
    public static NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        Globals globals = instance;
        if (globals == null) {
            return null;
        }
        synchronized (globals) {
            if (globals.feedbackConfig == null) {
                globals.feedbackConfig = EditFeedbackActivity.defaultFeedbackConfig();
            }
            return globals.feedbackConfig;
        }
    }

    /** A task that finishes one activity; finishAllActivity runs them all. */
    public static synchronized void addFinishTask(Runnable task) {
        finishTasks.add(task);
    }

    public static synchronized void removeFinishTask(Runnable task) {
        finishTasks.remove(task);
    }

    /** Runs every finish task, then finishes the registered activities still open. */
    public static void finishAllActivity() {
        List<Runnable> tasks;
        List<Activity> open;
        synchronized (Globals.class) {
            tasks = new ArrayList<>(finishTasks);
            open = new ArrayList<>(activities);
        }
        for (Runnable task : tasks) {
            task.run();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Before the process is killed: every open activity is finished. */
    public static void prepareExit() {
        finishAllActivity();
    }

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the activity's window hides the system bars in an immersive mode. */
    public static boolean isImmersive(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        return (flags & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) != 0;
    }

    public void setPausedPage(String pageName) {
        pausedPage = pageName;
    }

    public void setLauncherActivity(Activity activity) {
        launcherActivity = new WeakReference<>(activity);
    }

    public void setSourcePath(String path) {
        sourcePath = path;
    }

    /**
     * The image of the camera session's capture, its faces and the selected face (read when the
     * redirect page keeps a snapshot of the capture); nothing sets them, so no image matches.
     */
    public long sessionImageId = -1L;
    public final List<com.pf.ymk.engine.MakeupFaceData> sessionFaces = new ArrayList<>();
    public int sessionFaceIndex = -2;

    /** The address of the photo exported last (the result page's export). */
    private android.net.Uri lastExportUri;

    public void setLastExportUri(android.net.Uri uri) {
        lastExportUri = uri;
    }

    /** The file of the photo saved last (the camera's shot saved from its preview). */
    private String lastSavedPath;

    public void setLastSavedPath(String path) {
        lastSavedPath = path;
    }

    public String getLastSavedPath() {
        return lastSavedPath;
    }

    /** A new editing session starts: the picked photo and the paused page are forgotten. */
    public static void reset() {
        Globals globals = instance;
        if (globals != null) {
            globals.sourcePath = null;
            globals.pausedPage = null;
        }
    }

    public static Globals getInstance() {
        return instance;
    }

    /** The process-wide premium/subscription state. */
    public rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo getPremium() {
        return rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo.getInstance();
    }

    /** The exporter of engine images into the app's own files. */
    public Exporter getExporter() {
        return Exporter.getInstance();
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

    /** Runs the task once on the main thread, when its message queue next goes idle. */
    public static void runWhenIdle(Runnable task) {
        runOnUiThread(() -> Looper.myQueue().addIdleHandler(() -> {
            task.run();
            return false;
        }));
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

    /** The app's cache folder; the temporary files' folder is inside it. */
    public static String getCacheFolderPath() {
        return instance.getCacheDir().getAbsolutePath();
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

    /** The pool the pickers load their thumbnails on, one thread a core. */
    public synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(getCpuCoreCount());
        }
        return threadPoolExecutor;
    }
}
