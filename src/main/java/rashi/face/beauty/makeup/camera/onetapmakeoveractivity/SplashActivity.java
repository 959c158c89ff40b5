package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;

/**
 * The start gate. It initializes the app once per process, leaves the special (color picker or
 * SKU tag) mode when asked to, then goes on to the intent it was handed, or to the launcher.
 * Activities that are started directly (a restored task, a deep link) check {@link #isInitialized}
 * and {@link #canStartDirectly}, which send them through here first when needed.
 */
public class SplashActivity extends BaseFragmentActivity {
    static final String EXTRA_BACK_INTENT = "LEAVE_SPECIAL_MODE_BACK_INTENT";
    static final String EXTRA_LEAVE_SPECIAL_MODE = "LEAVE_SPECIAL_MODE";

    private static volatile boolean initialized;
    private static volatile boolean launchFinished;

    private final Handler uiHandler = new Handler();
    private final SplashController controller = new SplashController(this, uiHandler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Left before the base class resumes: while the special mode is on, it would send this
        // screen to the splash again.
        if (getIntent().getBooleanExtra(EXTRA_LEAVE_SPECIAL_MODE, false)) {
            leaveSpecialMode();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        controller.init(savedInstanceState);
        controller.showLoading();

        addDisposable(Completable.fromRunnable(SplashActivity::initialize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(controller::hideLoading)
                .subscribe(this::finishSplash, this::onInitFailed));
    }

    private static void leaveSpecialMode() {
        SkuDownloader.ColorPickerSkuDownloader.clearConfig();
        SkuDownloader.BatchSkuDownloader.clearConfig();
        SkuDownloader.updateConsultationState();
    }

    private static void initialize() {
        Globals.ensureInitialized();
        initialized = true;
    }

    /** A failed step is logged; the app still goes on, as it would without the splash. */
    private void onInitFailed(Throwable error) {
        Log.e("SplashActivity", "initialize", error);
        initialized = true;
        finishSplash();
    }

    private void finishSplash() {
        launchFinished = true;
        onSplashFinished();
    }

    /** Goes on to the intent that was sent through the splash, or to the launcher. */
    protected void onSplashFinished() {
        Intent back = getIntent().getParcelableExtra(EXTRA_BACK_INTENT);
        startActivity(back != null ? back : new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }

    /** True once the app was initialized in this process. */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * True once the app was initialized in this process; otherwise sends the activity through the
     * splash (which then starts the activity's own intent again) and returns false.
     */
    public static boolean isInitialized(Activity activity) {
        return initialized || redirect(activity);
    }

    /**
     * True once the splash has run to its end in this process; otherwise sends the activity
     * through the splash and returns false.
     */
    public static boolean canStartDirectly(Activity activity) {
        return launchFinished || redirect(activity);
    }

    private static boolean redirect(Activity activity) {
        activity.startActivity(new Intent(activity.getApplicationContext(), SplashActivity.class)
                .putExtra(EXTRA_BACK_INTENT, activity.getIntent()));
        activity.finish();
        return false;
    }

    /** The splash's loading indicator, shared with other splash-like screens. */
    public static final class SplashController {
        private final Activity activity;
        private final Handler handler;
        private View loading;

        public SplashController(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        /** Looks up the views; call after setContentView. */
        public void init(Bundle savedInstanceState) {
            loading = activity.findViewById(R.id.splash_loading);
        }

        public void showLoading() {
            handler.post(() -> setLoadingVisible(true));
        }

        public void hideLoading() {
            handler.post(() -> setLoadingVisible(false));
        }

        private void setLoadingVisible(boolean visible) {
            if (loading != null) {
                loading.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
