/*
 * An activity built on a web shop base that hosts a camera panel, routes deep-link URIs and defers
 * work from new intents. Lifecycle callbacks are forwarded to a shared support helper, which
 * onCreate sets up before the superclass runs. handleUrl filters links by scheme, then dispatches
 * on the parsed host to other activities, back handling, posts or live streams. onNewIntent picks
 * an IntentUnit for the intent: its actionOnNewIntent runs at once, and its actionOnResume runs at
 * the next onResume, after which the unit is dropped. The camera panel control is created lazily
 * and reused by view setup, state restore, pause and picture-in-picture changes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.controller.activity.BaseWebShopActivity;
import com.torletro.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.torletro.beautycircle.view.LauncherCameraView;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.StringUtils2;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusyIndicator;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.HostProvider;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip.CameraPanelUIControl;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip.PipFragmentListener;

public class BrandWallActivity extends BaseWebShopActivity implements HostProvider, CameraPanelUIControl.CameraPanelTransition.PanelStateListener, PipFragmentListener {

    private LauncherCameraView cameraView;
    private View liveNotificationView;
    private CameraPanelUIControl cameraPanelControl;
    /**
     * Lifecycle host returned by getHost; it also supplies the busy indicator, the back-press
     * throttle and back-press acquisition used below.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private IntentUnit intentUnit;
    private BusySession busySession;
    /**
     * Passed to every CameraPanelUIControl this activity creates; both callbacks consume their
     * event, and returning true from onDown lets a touch handler that returns the detector's
     * result keep receiving the rest of the gesture.
     */
    private final GestureDetector gestureDetector = new GestureDetector(PfCommon.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    });

    @Override
    public ActivityLifecycleHost getHost() {
        return support;
    }

    /**
     * Returns false only when the scheme matches none of the four accepted schemes; every accepted
     * URI returns true, even when no host branch matches.
     */
    @Override
    public boolean handleUrl(Uri uri) {
        Log.d("BrandWallActivity", " handleDeepLink:" + uri);
        String scheme = uri.getScheme();
        if (!StringUtils2.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme) &&
                !StringUtils2.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme) &&
                !StringUtils2.isEqual("ycsbc", scheme) &&
                !StringUtils2.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)) {
            return false;
        }

        DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);
        if (StringUtils2.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)) {
            Intent intent = new Intent()
                    .setClass(this, DeepLinkActivity.class)
                    .setData(uri);
            // Because && binds tighter than ||, the action checks only qualify the action host:
            // host makeupcam alone sets the extra, while host action needs a non-empty action
            // equal to trymakeupcamlooks or trysku.
            if (!TextUtils.isEmpty(result.host) && (result.host.equals(getString(R.string.host_makeupcam))
                    || result.host.equals(getString(R.string.host_trymakeupcamlooks))
                    || result.host.equals(getString(R.string.action)) &&
                    !TextUtils.isEmpty(result.action) &&
                    (result.action.equals(getString(R.string.a_trymakeupcamlooks)) ||
                            result.action.equals(getString(R.string.a_trysku))))) {
                intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
            }
            startActivity(intent);
            return true;
        } else if (result.host.equals(getString(R.string.action))
                || result.host.equals(getString(R.string.host_makeupcam))
                || result.host.equals(getString(R.string.host_trymakeupcamlooks))
                || result.host.equals(Globals.getInstance().getString(R.string.bc_host_layout))){
            // no action for these hosts
        } else if (result.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
            // The back host goes through the same throttled path as a back key press.
            handleBackPressed();
        } else if (result.host.equals(Globals.getInstance().getString(R.string.bc_host_post))) {
            openPost(result.id, "");
        } else if (result.host.equals(getString(R.string.host_redirect))) {
            // The app scheme has already returned above, so here the bc and ybc schemes open the
            // beautycircle DeepLinkActivity and the remaining accepted scheme, ycsbc, opens this
            // package's DeepLinkActivity.
            Intent intent = new Intent()
                    .setClass(this,
                            StringUtils2.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme)
                                    || StringUtils2.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme) ?
                                    com.torletro.beautycircle.controller.activity.DeepLinkActivity.class : DeepLinkActivity.class)
                    .setData(uri);
            startActivity(intent);
        } else if (result.host.equals(getString(R.string.bc_host_live))) {
            String sourceType = uri.getQueryParameter("SourceType");
            // A missing or empty SourceType query parameter falls back to "DeepLink".
            sourceType = TextUtils.isEmpty(sourceType) ? "DeepLink" : sourceType;
            LiveIntentUtils.openLiveById(this, result.id, sourceType);
        } else if (result.host.equals(getString(R.string.bc_host_profile))) {
            // Profile links go to the beautycircle DeepLinkActivity whatever the accepted scheme.
            Intent intent = new Intent()
                    .setClass(this, com.torletro.beautycircle.controller.activity.DeepLinkActivity.class)
                    .setData(uri);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPageLoaded(String url) {
        // A held session is closed and cleared; otherwise the default indicator, such as the one
        // handleRedirect opens through support, is hidden.
        if (busySession != null) {
            busySession.close();
            busySession = null;
        } else {
            support.hideBusyIndicator();
        }
    }

    @Override
    public void onPipChanged(boolean isOnPip) {
        // The camera view takes touches relative to the dragged panel view while in
        // picture-in-picture, and relative to the full-screen focus area otherwise.
        if (isOnPip) {
            View pipView = removeShopFragment().getDraggablePanel().getDraggedView();
            cameraView.setTouchReferenceView(pipView);
            getTopBar().show();
        } else {
            View fulleScreenView = findViewById(R.id.item_focus_area_full_screen_camera);
            cameraView.setTouchReferenceView(fulleScreenView);
            // Leaving picture-in-picture queues a retry intent for the ongoing-live notification
            // service, then hides the post unit and web container.
            JobIntentService.enqueueWork(getApplicationContext(), OnGoingLiveNotificationService.class,
                    1002, OnGoingLiveNotificationService.createRetryIntent(PfCommon.getContext(), 0));
            hidePostUnit();
            hideWebContainer();
        }
        if (liveNotificationView != null) {
            // The live notification view is visible only outside picture-in-picture.
            liveNotificationView.setVisibility(isOnPip ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Support gets the saved state before the superclass creation runs; in onPause, onStop and
        // onDestroy support is also called before super, while onStart and onResume call super
        // first.
        support.initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A null intent is ignored; a missing RedirectUrl reaches handleRedirect as null and does
        // nothing there.
        if (intent != null) {
            String url = intent.getStringExtra("RedirectUrl");
            String sourceType = intent.getStringExtra("SourceType");
            handleRedirect(url, sourceType);
        }
    }

    /**
     * Does nothing for a null or empty URL; with a network it opens a cancelable default busy
     * session, later hidden by onPageLoaded, before loading the URL, and without one it shows the
     * error page and loads nothing.
     */
    private void handleRedirect(String url, String sourceType) {
        if (!TextUtils.isEmpty(url)) {
            if (NetworkErrorUtils.isNetworkAvailable()) {
                ((BusyIndicator) support.openDefaultSession()).setCancelable(true);
                openShopUrl(url, sourceType);
            } else {
                setErrorPageVisible(true);
            }

        }
    }

    @Override
    protected void onPause() {
        support.onPause2();
        super.onPause();

        // The camera is paused after the superclass pause, using the panel control created on
        // demand if none exists.
        removeShopFragment().pauseCamera();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After state is restored, the panel transition is re-run without animation so the panel
        // matches its state at once.
        removeShopFragment().createTransition().setAnimated(false).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pending unit runs once; clearing it keeps later resumes from repeating a redirect.
        if (intentUnit != null) {
            intentUnit.actionOnResume();
            intentUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        support.onDestroy2();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // A 400 ms throttle decides the path: when tryThrottle reports false the superclass
        // handles back, otherwise the result comes from support's back-press acquisition.
        if (!support.getThrottle().tryThrottle(400L, TimeUnit.MILLISECONDS, (View) null)) {
            return super.handleBackPressed();
        } else {
            return support.tryAcquireBackPress();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent must come first, because IntentUnit.create reads the parameter but the unit
        // constructors read the URL or URI from activity.getIntent().
        setIntent(intent);
        BaseEvent.applyCrossIntent(intent);
        this.intentUnit = IntentUnit.create(this, intent);
        // Only the new-intent half runs now; the resume half waits for onResume.
        intentUnit.actionOnNewIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.recordStart();
    }

    @Override
    protected void onStop() {
        support.onStop2();
        super.onStop();
    }

    @Override
    public boolean isSupportedUri(Uri uri) {
        return CameraPanelUIControl.isLookUri(uri);
    }

    /**
     * Builds a new control on every call, replaces the stored one and registers this activity for
     * its panel state changes.
     */
    private CameraPanelUIControl trackPostView() {
        cameraPanelControl = new CameraPanelUIControl(this, gestureDetector);
        cameraPanelControl.setPanelStateListener(this);
        return cameraPanelControl;
    }

    @Override
    protected void findViews() {
        super.findViews();
        View imgLayout = findViewById(R.id.product_info_container);
        View fulleScreenView = findViewById(R.id.item_focus_area_full_screen_camera);
        cameraView = (LauncherCameraView) findViewById(R.id.pip_camera_reference_view);
        // removeShopFragment creates the panel control here if none exists yet, so the camera view
        // can be wired to its draggable panel.
        cameraView.setViews(fulleScreenView, removeShopFragment().getDraggablePanel(), imgLayout);
        liveNotificationView = cameraView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs a fresh trackPostView, so the stored control after initViews is a new instance.
        trackPostView();
    }

    /**
     * Returns the stored control, creating one only when the field is still null.
     */
    public CameraPanelUIControl removeShopFragment() {
        return cameraPanelControl == null ? trackPostView() : cameraPanelControl;
    }

    /**
     * Strategy chosen per new intent; the weak reference keeps a pending unit from holding the
     * activity alive.
     */
    private abstract static class IntentUnit {
        static IntentUnit create(BrandWallActivity activity, Intent intent) {
            // With no TabPage extra, a RedirectUrl extra wins over a data URI, so an intent
            // carrying both yields RedirectIntentUnit; any TabPage extra, or neither field, yields
            // DefaultIntentUnit.
            if (intent.getSerializableExtra("TabPage") == null) {
                String redirectUrl = intent.getStringExtra("RedirectUrl");
                if (redirectUrl != null) {
                    return new RedirectIntentUnit(activity);
                }
                Uri uri = intent.getData();
                if (uri != null) {
                    return new DeepLinkIntentUnit(activity);
                }
            }
            return new DefaultIntentUnit(activity);
        }

        protected final WeakReference<BrandWallActivity> activityRef;

        IntentUnit(BrandWallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public abstract void actionOnNewIntent();

        public abstract void actionOnResume();
    }

    private static class RedirectIntentUnit extends IntentUnit {
        private  final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Captures the URL at construction, so a later setIntent does not change what onResume
            // loads.
            redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }

        @Override
        public void actionOnNewIntent() {
            Log.d("BrandWallActivity", " [RedirectIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.d("BrandWallActivity", " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = activityRef.get();
            // The redirect loads only when the hangup filter for the activity passes, and always
            // without a source type.
            if (HangupFilters.forActivity(activity).pass()) {
                activity.handleRedirect(this.redirectUrl, null);
            }
        }
    }

    /**
     * Used when the intent carries a TabPage extra or no redirect or data; both steps only log.
     */
    private static class DefaultIntentUnit extends IntentUnit {

        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.d("BrandWallActivity", " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.d("BrandWallActivity", " [DefaultIntentUnit] actionOnResume");
        }
    }

    /**
     * Handles the link immediately on the new intent, skipping it if the activity has already been
     * collected; its resume step only logs.
     */
    private static class DeepLinkIntentUnit extends IntentUnit {

        private final Uri deepLinkUri;

        DeepLinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            deepLinkUri = activity.getIntent().getData();
        }

        @Override
        public void actionOnNewIntent() {
            Log.d("BrandWallActivity", " [DeeplinkIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleUrl(deepLinkUri);
            }
        }

        @Override
        public void actionOnResume() {
            Log.d("BrandWallActivity", " [DeeplinkIntentUnit] actionOnResume");
        }
    }
}
