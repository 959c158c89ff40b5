/*
 * Base activity that hands each lifecycle callback to a Support helper, which holds the
 * per-activity state: a paused flag with a queue of deferred runnables, a stack of back-press
 * handlers, a disposable set, a stream that emits the activity once it is both resumed and
 * focused, and a reference-counted busy dialog. On create, Support registers the activity, may
 * record location, applies the quick-launch locale and may hand off to the splash screen to leave
 * consultation mode. On resume it drains deferred work, checks storage and consultation expiry and
 * subscribes to store status; pause and destroy undo those steps. PaymentHelper drives the
 * subscription account-hold and payment-success dialogs and opens its busy sessions through the
 * same Support. Static flags in Support are shared by every activity in the process, so the
 * location event and each expiry screen are not repeated by later activities.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.utility.SocialActions;
import com.torletro.uma.UMA;
import com.google.common.util.concurrent.Runnables;
import com.renvivel.billing.BillingCallbacks;
import com.renvivel.billing.InAppItem;
import com.renvivel.billing.InAppPuchaseMarket;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.QueueDrainer;
import com.pf.common.debug.TimedLog;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.IdleHelper;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.RunnableQueue;
import com.pf.common.utility.StatusBar;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
import com.pf.heartbeat.location.LocationProvider;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.abtest.ABTestController;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CLFlurryAgentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.TorterraEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ShareActionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BackableBusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SessionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.StorageMonitor;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.AccountHoldInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IapCallbackRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExpiredWebViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LibraryPickerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.StatusMonitor;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.WebPageDownloader;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;
import ui.dialogs.BusyIndicatorDialog;
import utility.WindowUtil;

public class BaseFragmentActivity extends RateActivity implements ActivityLifecycleHost, DisposableRegistry, ClickThrottler.ThrottleHolder {
    /**
     * Used by every lifecycle override below; the ImmersiveSupport subclass also reports resume,
     * pause and user interaction to IdleHelper.
     */
    protected final Support support = new ImmersiveSupport(this);

    /**
     * Routes the two abstract session methods to support, so payment busy dialogs share this
     * activity's busy count, dialog and click throttler.
     */
    protected final PaymentHelper paymentHelper = new PaymentHelper(this) {
        @Override
        public BusySession openDefaultSession() {
            return support.openDefaultSession();
        }

        @Override
        public BusySession openSession(long minDuration, int level) {
            return support.openSession(minDuration, level);
        }
    };

    /**
     * Final, so subclasses change back behaviour through handleBackPress; presses that the
     * throttle rejects inside its 400 ms window never reach it.
     */
    @Override
    public final void onBackPressed() {
        if (getThrottle().tryThrottle(400, TimeUnit.MILLISECONDS, null)) {
            return;
        }
        handleBackPress();
    }

    /** Leaves the flow this screen is in (a panel's download that cannot go on): the screen closes. */
    public void exitFlow() {
        finish();
    }

    /**
     * Back-press handlers queued through postToQueue take precedence; the platform default, which
     * normally finishes the activity, runs only when that queue is empty.
     */
    public void handleBackPress() {
        if (!support.tryAcquireBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Super runs first so the window and intent exist before Support registers the activity;
     * initialize may itself finish this activity and start the splash screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        support.initialize(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.recordStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        support.handleNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        support.onResume2();
    }

    /**
     * Support is paused and the payment listener removed before super, the reverse of onResume's
     * order.
     */
    @Override
    protected void onPause() {
        support.onPause2();
        paymentHelper.onPause();
        super.onPause();
    }

    /**
     * Super saves first; Support then adds the current status-manager image id to the same bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        support.saveState(outState);
    }

    /**
     * Support stops analytics tracking for this activity before the platform stop.
     */
    @Override
    protected void onStop() {
        support.onStop2();
        super.onStop();
    }

    /**
     * Support releases its registration, stream, subscriptions and any busy dialog before the
     * platform destroy.
     */
    @Override
    protected void onDestroy() {
        support.onDestroy2();
        super.onDestroy();
    }

    /**
     * When the share sender claims the result, super is skipped, so subclasses that call super
     * never see it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (support.onActivityResult2(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each of the three setContentView variants lets Support add the test-config GC button to the
     * decor view and set the status bar colour after the content is in place.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        support.applyStatusBar(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        support.applyStatusBar(view);

    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        support.applyStatusBar(view, params);
    }

    public final boolean tryAcquireBackPress() {
        return support.tryAcquireBackPress();
    }

    /**
     * Returns an id that removeFromQueue takes to withdraw the handler before it runs.
     */
    public final int postToQueue(Runnable runnable) {
        return support.postToQueue(runnable);
    }

    public final boolean removeFromQueue(int requestCode) {
        return support.removeFromQueue(requestCode);
    }

    public boolean isImmersive() {
        return support.isImmersive();
    }

    @Deprecated
    public boolean isPaused() {
        return support.isPaused();
    }

    /**
     * Runs the runnable now if the activity is resumed; otherwise it waits for the next onResume
     * and false is returned.
     */
    @Override
    public final boolean postIfActive(Runnable r) {
        return support.postIfActive(r);
    }

    /**
     * Emits this activity each time it becomes both resumed and focused, and completes in
     * onDestroy.
     */
    @Override
    public Observable<Activity> observeActivity() {
        return support.observeActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onWindowFocusChanged2(hasFocus);
    }

    /**
     * A busy session with a 1500 ms minimum display time and level 0.
     */
    @Override
    public BusySession openDefaultSession() {
        return support.openDefaultSession();
    }

    @Override
    public BusySession openSession(long minDuration, int level) {
        return support.openSession(minDuration, level);
    }

    @Deprecated
    public void hideBusyIndicator() {
        support.hideBusyIndicator();
    }

    @Override
    public ClickThrottler getThrottle() {
        return support.getThrottle();
    }

    /** The activity's payment helper, for the controllers that the activity makes. */
    public PaymentHelper getPaymentHelper() {
        return paymentHelper;
    }

    /**
     * For ImmersiveSupport this reports the interaction to IdleHelper; the base Support does
     * nothing.
     */
    @Override
    public void onUserInteraction() {
        support.onUserInteraction2();
    }

    public Support getSupport() {
        return support;
    }

    public void showToast(String message) {
        support.showToast(message);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        support.removeDisposable(disposable);
    }

    /**
     * Support re-applies the quick-launch language after each configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        support.onConfigurationChanged2(newConfig);
    }

    /**
     * Resume reports the foreground state and also counts as a user interaction, so returning to
     * the screen is treated like a touch.
     */
    private static class ImmersiveSupport extends Support {
        private ImmersiveSupport(Activity activity) {
            super(activity);
        }

        @Override
        public void onResume2() {
            super.onResume2();
            IdleHelper.onActivityState(activity, true);
            onUserInteraction2();
        }

        @Override
        public void onPause2() {
            super.onPause2();
            IdleHelper.onActivityState(activity, false);
        }

        @Override
        public void onUserInteraction2() {
            IdleHelper.onUserInteraction(activity);
        }
    }

    /**
     * Per-activity state holder; it also listens for media ejection, but only between onResume2
     * and onPause2.
     */
    public static class Support implements ActivityLifecycleHost,
            StorageMonitor.MediaEjectListener {
        /**
         * Process-wide flags shared by all Support instances; the shown code sets them but never
         * clears them.
         */
        private static boolean locationRecorded = false;
        private static boolean expiredWebShown = false;
        private static boolean expiredDialogShown = false;

        /**
         * Returned by getThrottle; showing a busy dialog calls beginThrottling on it, so busy
         * state and back-press throttling share one throttler.
         */
        protected final ClickThrottler busyTracker = new ClickThrottler();
        protected final Activity activity;

        /**
         * Stack-like queue of back-press handlers; tryAcquireBackPress runs the most recently
         * enqueued one.
         */
        private final RunnableQueue backPressGuard = new RunnableQueue();
        /**
         * Thread-safe queue of work posted while paused; onResume2 drains it in insertion order.
         */
        private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
        private final CompositeDisposable disposables = new CompositeDisposable();
        /**
         * Posted to the main thread when focus was gained before resume; onPause2 cancels it if it
         * has not run yet.
         */
        private final Runnable resumeNotifier = new Runnable() {
            @Override
            public void run() {
                activitySubject.onNext(activity);
            }
        };
        /**
         * Records which of resume and focus gain have happened since the last emission. Example:
         * resume then focus emits at once from onWindowFocusChanged2; focus then resume posts
         * resumeNotifier. The set is cleared on each emission, and pause or focus loss removes the
         * matching entry.
         */
        private final Set<OnShowState> showStates = EnumSet.noneOf(OnShowState.class);

        private enum OnShowState {
            RESUME,
            WINDOW_FOCUS_GAIN,
        }

        /**
         * A PublishSubject, so subscribers only see shows that happen after they subscribe; hide()
         * keeps callers from pushing values into it.
         */
        private final PublishSubject<Activity> activitySubject = PublishSubject.create();
        private final Observable<Activity> activityStream = activitySubject.hide();
        /**
         * Non-null while busyCount is above zero, even if the dialog failed to show;
         * isBusyIndicatorShowing tests only this reference.
         */
        private BusyIndicatorDialog busyDialog;
        private int busyCount;
        /**
         * When set, busy dialogs created afterwards get lock-screen window flags; a dialog already
         * showing is unaffected.
         */
        private boolean windowDimmed;
        private Disposable statusDisposable;


        /**
         * The runnable handed to Globals in initialize; onDestroy2 removes it and clears this
         * field.
         */
        @Deprecated
        private Runnable finishTask;

        private boolean paused;
        /**
         * Set in saveState and cleared again in onResume2.
         */
        private boolean stateSaved;

        public boolean isImmersive() {
            return Globals.isImmersive(activity);
        }

        /**
         * A null activity is rejected here, and Globals is initialised before any other Support
         * step uses it.
         */
        public Support(Activity activity) {
            this.activity = Preconditions2.checkNotNull(activity);
            Log.d("ActivityLifecycle", "Support.<init> " + activity);
            Globals.ensureInitialized();
        }

        /**
         * Order matters: the activity is registered and the finish task added before
         * leaveSpecialModeIfNeeded, which may finish the activity at the end.
         */
        public void initialize(Bundle savedInstanceState) {

            Globals.registerActivity(activity);
            IAPUtils.initialize(false);
            TimedLog.log("iapUtilsInitialize");
            Runnable task = createFinishTask();
            if (task != null) {
                Globals.addFinishTask(task);
            }
            BaseEvent.applyCrossIntent(activity.getIntent());
            // The location flag is set as soon as the request starts, not when it returns, so a
            // failed or slow request still counts as done for the rest of the process.
            if (!isLocationRecorded() && ABTestController.isGeoForegroundEnabled()) {
                recordLocation();
                setLocationRecorded();
            }
            Locales.applyLocale(activity, QuickLaunchState.getLanguage(), true);
            leaveSpecialModeIfNeeded();
        }

        /**
         * While consultation is active, every activity except the library picker and the edit view
         * finishes and starts the splash screen, which receives this activity's intent and a leave
         * flag as extras.
         */
        private void leaveSpecialModeIfNeeded() {
            if (SkuDownloader.isConsultationActive()) {
                Activity current = activity;
                if (!(current instanceof LibraryPickerActivity) && !(current instanceof EditViewActivity)) {
                    Intent intent = new Intent(
                            current.getApplicationContext(),
                            SplashActivity.class)
                            .putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", activity.getIntent())
                            .putExtra("LEAVE_SPECIAL_MODE", true);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }

        /**
         * Static form of the same consultation check, usable without a Support instance.
         */
        public static boolean isInSpecialMode() {
            return SkuDownloader.isConsultationActive();
        }

        public void recordStart() {
            CLFlurryAgentHelper.onActivityStart(activity);
        }

        /**
         * Only logs; the new intent is not stored or handled here.
         */
        public void handleNewIntent(Intent intent) {
            Log.d("ActivityLifecycle", "Support.onNewIntent " + activity);
        }

        /**
         * The paused flag is cleared before draining, so a drained runnable that calls
         * postIfActive again runs at once instead of being queued once more.
         */
        public void onResume2() {
            stateSaved = false;
            StorageMonitor.getInstance().setListener(this);
            setPaused(false);

            QueueDrainer.drain(pendingRunnables);

            // An empty warning means external storage is present; otherwise a dialog is shown
            // whose only button ends the process.
            final String storageWarning = getStorageWarning();
            if (!storageWarning.isEmpty()) {
                showFatalErrorDialog(storageWarning);
            }

            checkConsultationExpiry(activity);
            if(!(activity instanceof BaseActivity)) {
                SocialActions.awardOpenAppPoints();
            }

            // If focus was already gained, the emission is posted rather than sent directly, so it
            // comes after the rest of this resume work.
            showStates.add(OnShowState.RESUME);
            if (showStates.contains(OnShowState.WINDOW_FOCUS_GAIN)) {
                showStates.clear();
                PfCommon.postToMainThread(resumeNotifier);
            }

            if (ConsultationModeUnit.isEnableSessionBegin()) {
                ConsultationModeUnit.showPermissionDialog(activity);
            }

            // A fresh subscription each resume, held in statusDisposable so onPause2 can remove
            // it; without that, every resume would add another prompt listener. A false status
            // shows the reselect-store prompt.
            statusDisposable = StatusMonitor.statusSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(ready -> {
                if (!ready) {
                    StatusMonitor.showReselectStorePrompt(activity);
                }
            });
            addDisposable(statusDisposable);
        }

        /**
         * Expiry is checked only in quick launch mode, and only when no exemption (not a test-config
         * setting) bypasses it. An expired time of 0 means no expiry is set.
         */
        public static void checkConsultationExpiry(Activity activity) {
            // Example: quick launch on, expiry exempt and consultation not activated returns here;
            // exempt but activated still goes on to the check.
            if (!QuickLaunchState.isQuickLaunchEnabled() ||
                    (YMKNetworkAPI.isExpiryExempt() && !ConsultationModeUnit.isActivated())) {
                return;
            }
            if (QuickLaunchState.getConsultationExpiredTime() == 0) {
                return;
            }
            // The expiry time is compared as milliseconds since the epoch.
            if (System.currentTimeMillis() > QuickLaunchState.getConsultationExpiredTime()) { //expired
                // Once the brand page has been opened in this process, later activities skip both
                // the page and the dialog.
                if (isExpiredWebShown()) {
                    return;
                }
                // The language is applied before any message strings are read for the page or
                // dialog.
                Locales.applyLocale(activity, QuickLaunchState.getLanguage(), false);
                if (ConsultationModeUnit.isActivated() && !TextUtils.isEmpty(WebPageDownloader.getExpiredBrandPageUrl())) { //redirect to the brand website
                    // The flag is set before starting the page, so other activities that resume
                    // meanwhile do not open it again.
                    setExpiredWebShown();
                    Intent intent = new Intent(activity, ExpiredWebViewActivity.class);
                    intent.putExtra("RedirectUrl", WebPageDownloader.getExpiredBrandPageUrl());
                    intent.putExtra("PULL_TO_REFRESH", false);
                    intent.putExtra("HideTopBar", true);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }
                // The dialog flag is set by the show listener, so if show() throws the dialog is
                // tried again on the next resume.
                if (isExpiredDialogShown()) {
                    return;
                }
                //Default dialog of consultation expired.
                String expireDate = new SimpleDateFormat("yyyy/MM/dd", Locales.getDefaultLocale()).format(QuickLaunchState.getConsultationExpiredTime());
                String expiredMsg = String.format(activity.getString(YMKNetworkAPI.hasNetwork() ? R.string.consultation_expired : R.string.consultation_expired_no_network), expireDate);
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(expiredMsg)
                        .setPositiveButton(R.string.dialog_Ok, (di, i) -> exitApp(activity, di, i)).create();
                // Not cancelable, so the OK button, which ends the process, is the only way out.
                dialog.setCancelable(false);
                dialog.setOnShowListener(BaseFragmentActivity.Support::onExpiredDialogShown);
                dialog.show();
            }
        }

        /**
         * Prepares Globals for exit, finishes the activity, then kills its own process, so nothing
         * after this runs.
         */
        private static void exitApp(Activity activity, DialogInterface dialog, int which) {
            Globals.prepareExit();
            activity.finish();
            Process.killProcess(Process.myPid());
        }

        private static void onExpiredDialogShown(DialogInterface dialog) {
            setExpiredDialogShown();
        }

        static void setExpiredDialogShown() {
            expiredDialogShown = true;
        }

        public static boolean isExpiredDialogShown() {
            return expiredDialogShown;
        }

        static void setExpiredWebShown() {
            expiredWebShown = true;
        }

        public static boolean isExpiredWebShown() {
            return expiredWebShown;
        }

        static void setLocationRecorded() {
            locationRecorded = true;
        }

        static boolean isLocationRecorded() {
            return locationRecorded;
        }

        /**
         * Paused is set so postIfActive queues from now on; the pending resume emission and the
         * RESUME entry are dropped, so a later focus gain alone does not emit.
         */
        public void onPause2() {
            StorageMonitor.getInstance().resetListener(this);
            setPaused(true);
            if (statusDisposable != null) {
                removeDisposable(statusDisposable);
                statusDisposable = null;
            }
            PfCommon.removeFromMainThread(resumeNotifier);
            showStates.remove(OnShowState.RESUME);
        }

        /**
         * Stores the current image id under a fixed key; stateSaved stays true until the next
         * onResume2.
         */
        public void saveState(Bundle outState) {
            long mediaId = StatusManager.getInstance().getImageId();
            outState.putLong("StatusManager:image.id", mediaId);
            stateSaved = true;
        }

        public void onStop2() {
            CLFlurryAgentHelper.onActivityStop(activity);
        }

        /**
         * Completing the subject ends every observeActivity subscriber, including any pending
         * busy-dialog retry.
         */
        public void onDestroy2() {
            Globals.unregisterActivity(activity);
            if (finishTask != null) {
                Globals.removeFinishTask(finishTask);
                finishTask = null;
            }

            activitySubject.onComplete();

            Log.v("BaseFragmentActivity", "disposables size:" + disposables.size());
            // clear() disposes every held subscription, and the composite still accepts new ones
            // afterwards.
            disposables.clear();

            // The dialog is dismissed whatever the count; a handle closed afterwards calls
            // hideBusyIndicator, which finds the dialog null and does nothing.
            if (isBusyIndicatorShowing()) {
                busyCount = 0;
                try {
                    busyDialog.dismiss();
                } catch (Throwable tr) {
                    Log.e("BaseFragmentActivity", "onDestroy", tr);
                }
                busyDialog = null;
            }
        }

        /**
         * Returns true when the share sender consumed the result.
         */
        public boolean onActivityResult2(int requestCode, int resultCode, Intent data) {
            Log.d("ActivityLifecycle", "Support.onActivityResult " + this);
            return ShareActionProvider.ShareIntentSender.onActivityResult(requestCode, resultCode, data);
        }

        public void applyStatusBar(int layoutResID) {
            attachGcButton();
            StatusBar.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBar(View view) {
            attachGcButton();
            StatusBar.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBar(View view, ViewGroup.LayoutParams params) {
            attachGcButton();
            StatusBar.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void attachGcButton() {
            addGcButton((ViewGroup) activity.getWindow().getDecorView());
        }

        /**
         * Only when the test config enables it; the decor view is passed to inflate for layout
         * params with attachToRoot false, then the button is added explicitly.
         */
        private void addGcButton(ViewGroup container) {
            if (TestConfigHelper.getInstance().isEnableGcButton()) {
                TextView button = (TextView) LayoutInflater.from(activity).inflate(R.layout.unit_gc_button, container, false);
                button.setOnClickListener(Support::runGc);
                container.addView(button);
            }
        }

        /**
         * Asks the runtime for garbage collection and then for pending finalisers to run.
         */
        private static void runGc(View view) {
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
        }

        /**
         * Stores the task in finishTask as well as returning it, so onDestroy2 can remove the same
         * instance from Globals.
         */
        @Deprecated
        private Runnable createFinishTask() {
            return finishTask = this::finishIfNotFinishing;
        }

        /**
         * The finishing check keeps finish() from being called again on an activity already
         * closing.
         */
        private void finishIfNotFinishing() {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }

        @Deprecated
        public boolean isPaused() {
            return paused;
        }

        private void setPaused(boolean paused) {
            this.paused = paused;
        }

        /**
         * When active, the runnable runs on the calling thread before this method returns.
         */
        @Override
        public boolean postIfActive(Runnable runnable) {
            if (isPaused()) {
                pendingRunnables.add(runnable);
                return false;
            } else {
                runnable.run();
                return true;
            }
        }

        @Override
        public void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        @Override
        public void removeDisposable(Disposable disposable) {
            disposables.remove(disposable);
        }

        @Override
        public Observable<Activity> observeActivity() {
            return activityStream;
        }

        /**
         * Focus loss only removes the focus entry; the RESUME entry stays, so regaining focus
         * while still resumed emits again.
         */
        public void onWindowFocusChanged2(boolean hasFocus) {
            if (hasFocus) {
                showStates.add(OnShowState.WINDOW_FOCUS_GAIN);
                if (showStates.contains(OnShowState.RESUME)) {
                    showStates.clear();
                    activitySubject.onNext(activity);
                }
            } else {
                showStates.remove(OnShowState.WINDOW_FOCUS_GAIN);
            }
        }

        /**
         * Only ejection of the primary external storage directory, or a missing directory,
         * triggers the fatal dialog; null URIs or paths and other volumes are ignored.
         */
        @Override
        public void onMediaEject(final Uri uri) {
            if (uri == null) {
                return;
            }
            final String uriPath = uri.getPath();

            if (uriPath == null) {
                return;
            }
            // check if the uri is the external device storage uri or not.
            final File def = Environment.getExternalStorageDirectory();

            if (def == null || uriPath.equalsIgnoreCase(def.getAbsolutePath())) {
                Log.w("BaseFragmentActivity", "ExternalStorage: " + uriPath + " unavailable!");
                showFatalErrorDialog(
                        activity.getString(R.string.common_error_no_external_storage));
            }
        }

        public final void traceBusyEvent(String name) {
        }

        @Override
        public BusySession openDefaultSession() {
            // Same defaults as the activity's openDefaultSession: 1500 ms minimum, level 0.
            return openSession(1500L, 0);
        }

        @Override
        public BusySession openSession(long minDuration, int level) {
            // A zero auto-dismiss delay is passed for every session opened this way.
            return showBusyIndicator(minDuration, level, 0);
        }

        /**
         * Reference-counted: the first call builds and shows the dialog, later calls only increase
         * busyCount. Example: open A, open B gives a count of 2; closing A leaves 1 and the dialog
         * stays; closing B reaches 0 and dismisses it.
         */
        public BusySession showBusyIndicator(long millis, int level, long autoDismissDelay) {
            traceBusyEvent("showBusyIndicator");

            // When the hang-up filter rejects the activity, a no-op session is returned and the
            // count is not increased.
            if (!HangupFilters.forActivity(activity).pass()) {
                return ViewHost.NO_OP;
            }

            if (!isBusyIndicatorShowing()) {
                getThrottle().beginThrottling();

                busyDialog = new BusyIndicatorDialog.Builder(activity)
                        .setMinDuration(millis)
                        .setAutoDismissDelay(autoDismissDelay).build();

                try {
                    if (windowDimmed) {
                        WindowUtil.addLockScreenFlags(busyDialog.getWindow());
                    }
                    busyDialog.show();
                } catch (WindowManager.BadTokenException ignored) {
                    scheduleBusyIndicator();
                } catch (final Throwable t) {
                    Log.wtf("BaseFragmentActivity", "showBusyIndicator error.", t);
                }
            }

            // The count rises even when show failed, so each handle still needs one close.
            busyCount++;
            return new BusyIndicatorHandle();
        }

        /**
         * The subscription lives until onDestroy2, so every later show retries while the dialog is
         * wanted but not visible.
         */
        private void scheduleBusyIndicator() {
            addDisposable(observeActivity().subscribe(this::showPendingBusyIndicator,
                    Functions.ERROR_CONSUMER));
        }

        /**
         * Does nothing once the dialog has been dismissed and cleared, or when it is already
         * visible.
         */
        private void showPendingBusyIndicator(Activity shownActivity) throws Exception {
            if (isBusyIndicatorShowing() && !busyDialog.isShowing()) {
                busyDialog.show();
            }
        }

        /**
         * Calls made with no dialog present are ignored, so the count never drops below zero.
         */
        @Deprecated
        public void hideBusyIndicator() {
            traceBusyEvent("hideBusyIndicator");
            if (isBusyIndicatorShowing()) {
                busyCount--;
                if (busyCount == 0) {
                    try {
                        busyDialog.dismiss();
                    } catch (final Throwable t) {
                        Log.e("BaseFragmentActivity", "hideBusyIndicator", t);
                    }
                    busyDialog = null;
                }
            }
        }

        private boolean isBusyIndicatorShowing() {
            return busyDialog != null;
        }

        public final int postToQueue(Runnable request) {
            return backPressGuard.enqueue(request);
        }

        public final boolean removeFromQueue(int requestId) {
            return backPressGuard.removeById(requestId);
        }

        /**
         * Returns false with nothing run when the queue is empty, which lets handleBackPress fall
         * through to the platform default.
         */
        public final boolean tryAcquireBackPress() {
            if (backPressGuard.isEmpty()) {
                return false;
            }

            backPressGuard.runLast();
            return true;
        }

        @Override
        public ClickThrottler getThrottle() {
            return busyTracker;
        }

        public void onUserInteraction2() {
        }

        /**
         * Runs on the UI thread, so it can be called from any thread; if the dialog cannot be
         * shown, the process exits straight away.
         */
        private void showFatalErrorDialog(final String message) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog();
                    } catch (Throwable tr) {
                        Log.e("BaseFragmentActivity", "showDlgAndKillProcessDueToFatalError", tr);
                        exitProcess();
                    }
                }

                private void showDialog() {
                    new AlertDialog.StyledBuilder(activity).useNoTitleStyle().setTitle(message)
                            .setPositiveButton(R.string.dialog_Ok, this::onOk)
                            .show();
                }

                private void onOk(DialogInterface dialog, int id) {
                    exitProcess();
                }

                // The message is logged before the process is killed, so the reason is recorded
                // first.
                private void exitProcess() {
                    Globals.prepareExit();
                    activity.finish();
                    UMA.log("fatal:" + message);
                    Process.killProcess(Process.myPid());
                }
            });
        }

        /**
         * Yields an empty string when storage is present, which onResume2 treats as no warning.
         */
        private String getStorageWarning() {
            return !Globals.hasExternalStorage() ? activity.getString(R.string.common_error_no_external_storage) : "";
        }

        /**
         * The location future is awaited on an io thread; the event carries accuracy and hashed
         * latitude and longitude, or empty strings when the location is null. Errors are only
         * logged.
         */
        private void recordLocation() {
            Log.d("BaseFragmentActivity", "recordLocationEvent");
            Context context = activity.getApplicationContext();

            addDisposable(
                    Single.fromFuture(new LocationProvider(context).requestLocation())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Consumer<Location>(){

                                @Override
                                public void accept(Location location) throws Exception {
                                    Log.d("BaseFragmentActivity", "onNext(): location: " + location);
                                    boolean available = location != null;
                                    new TorterraEvent.Builder()
                                            .withAccuracy(available ? String.valueOf(location.getAccuracy()) : "")
                                            .withColor1(available ? String.valueOf(LocationProvider.hashDouble(location.getLatitude())) : "")
                                            .withColor2(available ? String.valueOf(LocationProvider.hashDouble(location.getLongitude())) : "")
                                            .withAvailable(available)
                                            .send();
                                }

                            }, Support::onLocationError)
            );
        }

        private static void onLocationError(Throwable throwable) throws Exception {
            Log.d("BaseFragmentActivity", "onError(): ", throwable);
        }

        /**
         * Posts to the UI thread, so callers on any thread can use it.
         */
        public void showToast(final String message) {
            activity.runOnUiThread(() -> showToastNow(message));
        }

        private static void showToastNow(String message) {
            Toasts.showCentered(message);
        }

        public void onConfigurationChanged2(Configuration newConfig) {
            Locales.applyLocale(activity, QuickLaunchState.getLanguage(), true);
        }

        /**
         * Read only when a busy dialog is created, so it affects later dialogs only.
         */
        public void setWindowDimmed(boolean dimmed) {
            windowDimmed = dimmed;
        }

        /**
         * Handle for one busy session; the closed flag makes close() decrement the shared count
         * only once, and afterwards the view, level and cancelable setters are ignored.
         */
        private class BusyIndicatorHandle implements ViewHost, BackableBusySession {
            boolean closed;

            @Override
            public void setTouchableViews(ViewChain views) {
                attachViews(views);
            }

            @Override
            public void setCancelable(boolean cancelable) {
                // Cancelable maps to setEnabled, which sets the dialog's cancelable state.
                setEnabled(cancelable);
            }

            @Override
            public void close() {
                if (!closed) {
                    hideBusyIndicator();
                    closed = true;
                }
            }

            @Override
            public void attachView(View view) {
                if (!closed) {
                    busyDialog.setCustomView(view);
                }
            }

            @Override
            public void setLevel(int level) {
                if (!closed) {
                    busyDialog.setContentLayout(level);
                }
            }

            @Override
            public void attachViews(Iterable<View> views) {
                if (!closed) {
                    busyDialog.setTouchPassThroughViews(views);
                }
            }

            @Override
            public void setEnabled(boolean b) {
                if (!closed) {
                    busyDialog.setCancelable(b);
                }
            }

            @Override
            public void setOnBackPressedListener(ui.dialogs.OnBackPressedListener listener) {
                showDialog(listener);
            }

            @Override
            public void setBackPressedHandler(ui.dialogs.BackPressedHandler handler) {
                showDialog(handler);
            }

            /**
             * Checks only that a dialog exists, not closed, so it still reaches a dialog kept
             * alive by other open handles.
             */
            @Override
            public void showDialog(BackPressListener listener) {
                if (busyDialog != null) {
                    busyDialog.setBackPressListener(listener);
                }
            }

            @Override
            public void setWindowCallback(Window.Callback callback) {
                if (busyDialog != null) {
                    busyDialog.setTouchEventTarget(callback);
                }
            }
        }
    }

    /**
     * Account-hold flow: checkAccountHold either shows the hold dialog at once or registers
     * listener with the callback registry; the registry's purchase result calls onPurchaseResult,
     * which queries purchases once resumed is set and otherwise checks the hold again. onPause
     * removes the listener.
     */
    public static abstract class PaymentHelper implements SessionProvider {
        /**
         * Gates only the registry's account-hold dialog; the other dialog paths ignore it.
         */
        private boolean dialogsEnabled = true;

        /**
         * Starts as a no-op runnable, so the hold dialog always has something to run unless
         * setOnPurchaseListener is given null.
         */
        private Runnable callback = Runnables.doNothing();
        private final Activity activity;
        /**
         * Set only by resumeRunnable, which the hold dialog shown from checkAccountHold runs after
         * the subscription page is opened.
         */
        private boolean resumed;

        private Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                resumed = true;
            }
        };

        private IapCallbackRegistry.PurchaseCallback listener = new IapCallbackRegistry.PurchaseCallback() {
            @Override
            public void onPurchaseResult(BillingCallbacks.QueryCallback queryCallback) {
                PaymentHelper.this.onPurchaseResult(queryCallback);
            }

            @Override
            public void onAccountHoldCallback(boolean found) {
                // forceShow is true here, so the dialog appears even when the user is already
                // subscribed.
                if (found && dialogsEnabled) {
                    showAccountHoldDialog(activity, callback, true);
                }
            }
        };

        public PaymentHelper(Activity activity) {
            this.activity = activity;
        }

        public void onPurchaseResult(BillingCallbacks.QueryCallback queryCallback) {
            if (resumed) {
                queryPurchases(queryCallback);
            } else {
                checkAccountHold();
            }
        }

        public void checkAccountHold() {
            // When the preference asks for the dialog, it is shown with resumeRunnable; otherwise
            // the helper waits for the registry to report instead.
            if (IAPPreferences.isDisplayAccountHoldDialog()) {
                showAccountHoldDialog(activity, resumeRunnable, false);
            } else {
                IapCallbackRegistry.INSTANCE.addCallback(listener);
            }
        }

        /** The screen is paused: the listener that checkAccountHold added is removed. */
        public void onPause() {
            IapCallbackRegistry.INSTANCE.removeCallback(listener);
        }

        public static void showAccountHoldDialog(final Activity activity, final Runnable callback, final boolean forceShow) {
            // The preferences are updated before the dialog is shown: the display flag is cleared
            // and the request time stored, so checkAccountHold does not show it again until the
            // flag is set anew.
            if (!IAPPreferences.isSubscribed() || forceShow) {
                IAPPreferences.setDisplayAccountHoldDialog(false);
                IAPPreferences.setAccountHoldLastRequestTime(System.currentTimeMillis());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.StyledBuilder(activity)
                                .setTitleRes(R.string.account_hold_dialog_title)
                                .setTitleColor(Color.RED)
                                .setNegativeButton(R.string.dialog_Later, null)
                                .setPositiveButton(R.string.update_payment_details,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions"));
                                                    activity.startActivity(i);
                                                    // The callback runs only when startActivity did not
                                                    // throw, since a failure jumps to the catch.
                                                    if (callback != null) {
                                                        callback.run();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                .setMessageRes(R.string.account_hold_dialog_description)
                                .show();
                    }
                });
            }
        }

        public static void showPaymentSuccessDialog(final Activity activity, final boolean forceShow) {
            // Shown when subscribed or when forced; its only button just closes the dialog.
            if (IAPPreferences.isSubscribed() || forceShow) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.StyledBuilder(activity)
                                .setTitleRes(R.string.payment_success_title)
                                .setTitleColor(Color.RED)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .setMessageRes(R.string.payment_success_description)
                                .show();
                    }
                });
            }
        }

        /** What runs when the user has left for the subscription page from the hold dialog. */
        public void setOnPurchaseListener(Runnable r) {
            callback = r;
        }

        /**
         * Turns the registry-driven account-hold dialog on or off for this helper.
         */
        public void setEnabled(boolean enabled) {
            dialogsEnabled = enabled;
        }

        /**
         * Without stored hold info nothing happens and no busy session is opened; otherwise the
         * single held purchase id is queried behind a busy session of at least 500 ms.
         */
        public void queryPurchases(BillingCallbacks.QueryCallback queryCallback) {
            final ArrayList<String> iapSkuList = new ArrayList<>();

            final AccountHoldInfo info = IAPPreferences.getAccountHoldInfo();
            if (info != null) {
                iapSkuList.add(info.getPurchaseId());

                IAPUtils iapUtils = new IAPUtils();

                final BusySession session = openSession(500, 0);

                iapUtils.setupBilling(
                        false, iapSkuList, new BillingCallbacks.QueryCallback() {
                            @Override
                            public void skuDetailCallback(
                                    BillingCallbacks.BillingResult billingResult, List<InAppItem> inAppItems) {
                                try {
                                    // Both callbacks close the same session; a BusyIndicatorHandle
                                    // ignores a second close, so the count drops only once.
                                    if (session != null) {
                                        session.close();
                                    }

                                    // Forced, so the success dialog appears even before the
                                    // subscription preference is updated.
                                    showPaymentSuccessDialog(activity, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void skuInventoryCallback(BillingCallbacks.BillingResult billingResult, List<InAppPuchaseMarket> inAppPuchaseMarkets, List<AccountHoldInfo> accountHoldInfos) {
                                try {
                                    if (session != null) {
                                        session.close();
                                    }

                                    // Any hold still reported shows the hold dialog again;
                                    // otherwise, if the market returned purchases, the last (here
                                    // the only) queried id is reported as a success.
                                    if (!accountHoldInfos.isEmpty()) {
                                        showAccountHoldDialog(activity, callback, true);
                                    } else if (!iapSkuList.isEmpty() && !inAppPuchaseMarkets.isEmpty()) {
                                        IAPUtils.onActivitySuccess(
                                                iapSkuList.get(iapSkuList.size() - 1));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }
        }
    }
}
