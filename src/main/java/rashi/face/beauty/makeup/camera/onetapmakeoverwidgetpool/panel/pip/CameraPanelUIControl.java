/*
 * Drives a draggable live panel that hosts the PIP makeup camera fragment, switching it between
 * picture-in-picture and full screen and feeding it look or SKU deep links. The constructor looks
 * up the panel view, resets the shared static margin and restores the layout if the panel is
 * already built. Callers build a CameraPanelTransition, set its flags and call execute(). On its
 * first call, execute() attaches the fragment. After a delay it resumes or pauses the camera,
 * applies the requested mode and may rewrite the activity intent from a URI before restarting the
 * camera. The margin is static, so every instance reads and writes the same values.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.fragment.DraggableBottomFragment;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import java.lang.ref.WeakReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class CameraPanelUIControl {
    /**
     * Shared by all instances and by the static getPipMarginBottom(). updatePipMargin writes it,
     * and its bottom value already includes the R.dimen.t42dp dimension. configurePanel and
     * tryShowPanel read right and bottom from it.
     */
    private static final RectF pipMargin = new RectF();
    private final GestureDetector gestureDetector;
    private PipMakeupCamFragment pipFragment;
    private DraggableLivePanel draggablePanel;
    private final WeakReference<BaseActivity> activityRef;
    /**
     * Last URI handled by applyLookIntent or applySkuIntent. It starts as Uri.EMPTY, so execute()
     * does not replay anything until a real URI has been applied.
     */
    private Uri lookUri = Uri.EMPTY;
    /**
     * Set once the fragment has been attached, so the panel is configured only on the first
     * showPipFragment call.
     */
    private boolean panelShown;

    private volatile int transitionDepth;

    private void incrementTransitionDepth() {
        transitionDepth += 1;
    }

    private void decrementTransitionDepth() {
        transitionDepth -= 1;
    }

    public CameraPanelTransition createTransition() {
        return new CameraPanelTransition(this);
    }

    /**
     * Holds the activity through a WeakReference so this controller does not keep it reachable. If
     * the activity is already gone, the panel lookup yields null and configurePanel later throws.
     */
    public CameraPanelUIControl(BaseActivity activity, GestureDetector gestureDetector) {
        this.activityRef = new WeakReference<>(activity);
        this.gestureDetector = gestureDetector;
        this.draggablePanel = (DraggableLivePanel) findActivityView(R.id.draggable_panel_container);
        // Resets the static margin to left, top and right 0, with bottom at the default dimension.
        // This overwrites any margin another instance set.
        updatePipMargin("0,0,0,0");
        tryShowPanel();
    }

    /**
     * Attaches the PIP fragment on first use and returns true; later calls return false without
     * touching the panel. That result tells execute() whether to wait 100 ms or run its task at
     * once. executePendingTransactions runs the fragment transactions queued on the activity's
     * manager now, so the fragment is in place before the follow-up work runs.
     */
    boolean showPipFragment() {
        if (panelShown) {
            return false;
        }
        final Bundle args = new Bundle();
        // The bundle is empty, so the fragment's first-time tutorial flag reads false.
        createPipFragment(args);

        this.configurePanel(
                draggablePanel,
                R.layout.bc_draggable_camera_panel,
                pipFragment,
                new DraggableBottomFragment());

        activityRef.get().getSupportFragmentManager().executePendingTransactions();
        panelShown = true;
        return true;
    }

    private View findActivityView(int id) {
        BaseActivity activity = activityRef.get();
        return activity == null ? null : activity.findViewById(id);
    }

    private void createPipFragment(Bundle args) {
        pipFragment = new PipMakeupCamFragment();
        pipFragment.setArguments(args);
    }

    /**
     * Wires both fragments, the gesture detector and the stored margins into the panel. A missing
     * panel is a fatal setup error, while a collected activity simply skips setup. The top view
     * height is the full display height.
     */
    private void configurePanel(DraggableLivePanel draggablePanel, int viewId, Fragment topFragment, Fragment bottomFragment) {
        if (draggablePanel == null) {
            throw new RuntimeException("CANNOT find DraggableLivePanel!");
        }
        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        draggablePanel.setLayoutId(viewId);
        draggablePanel.setFragmentManager(activity.getSupportFragmentManager());
        draggablePanel.setTopFragment(topFragment);
        draggablePanel.setTopViewHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
        draggablePanel.setBottomFragment(bottomFragment);

        draggablePanel.setGestureDetector(gestureDetector);
        // Inflate new panel layout
        View liveView = draggablePanel.findViewById(R.id.draggable_live_view);
        // Removes a live view left by an earlier setup before inflating a new one.
        if (liveView != null) {
            draggablePanel.removeView(liveView);
        }

        draggablePanel.inflateLiveView();
        draggablePanel.setTopFragmentResize(true);
        draggablePanel.setEnableScalingAnimation(false);
        // Values come from the static pipMargin as it stands now; tryShowPanel reapplies them
        // later if they change.
        draggablePanel.setTopFragmentMarginBottom((int) pipMargin.bottom);
        draggablePanel.setTopFragmentMarginRight((int)pipMargin.right);
    }

    /**
     * Notifies the listener first, then switches the fragment's camera UI. The flag is inverted
     * because setPipMode takes a full-screen flag. applyPipMode(true) becomes setPipMode(false,
     * ratio), which selects UIMode.PIP using the panel's current vertical scale ratio.
     * applyPipMode(false) selects UIMode.FULL_SCREEN at ratio 1.0.
     */
    private void applyPipMode(boolean pipMode, boolean animate) {
        // Read into a local once, so the null check and the call use the same listener.
        CameraPanelTransition.PanelStateListener listener = panelStateListener;
        if (listener != null) {
            listener.onPipChanged(pipMode);
        }
        if (pipMode) {
            float scaleRatio = getDraggablePanel().getYScaleRatio();
            Log.d("CameraPanelUIControl", " enter Pip, scaleRatio:" + scaleRatio);
            pipFragment.setPipMode(false, scaleRatio, animate);
            // When entering PIP while a swipe is in progress or locked, the panel layout is
            // restored.
            if (getDraggablePanel().isSwipeInProgress() || getDraggablePanel().isSwipeLocked()) {
                getDraggablePanel().restoreLayout();
            }
        } else {
            Log.d("CameraPanelUIControl", " enter full screen");
            pipFragment.setPipMode(true, 1.0f, animate);
        }
    }

    public DraggableLivePanel getDraggablePanel() {
        return draggablePanel;
    }

    /**
     * Pauses the fragment's camera, then hides the fragment and the dragged view. It does nothing
     * when the fragment was never added or the activity does not pass HangupFilters.
     * commitNowAllowingStateLoss applies the hide synchronously and does not throw if the activity
     * state has already been saved.
     */
    public void pauseCamera() {
        Log.d("CameraPanelUIControl", " onPauseCamera");
        BaseActivity activity = activityRef.get();
        if (pipFragment != null && pipFragment.isAdded() && HangupFilters.forActivity(activity).pass()) {
            pipFragment.onPause();
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .hide(pipFragment)
                    .commitNowAllowingStateLoss();

            getDraggablePanel().getDraggedView().setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of pauseCamera: it restarts the preview (only when permissions are held, see
     * resumeCameraPreview), shows the fragment and makes the dragged view visible again.
     */
    public void resumeCamera() {
        Log.d("CameraPanelUIControl", " onResumeCamera");
        BaseActivity activity = activityRef.get();
        if (pipFragment != null && pipFragment.isAdded() && HangupFilters.forActivity(activity).pass()) {
            pipFragment.resumeCameraPreview();
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .show(pipFragment)
                    .commitNowAllowingStateLoss();

            getDraggablePanel().getDraggedView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes a deep-link URI to look or SKU handling; the last path segment doubles as the SKU
     * type. Both paths replace the activity intent and restart the camera.
     */
    private void handleMakeupIntent(Uri uri) {
        Log.d("CameraPanelUIControl", " handleMakeupCamIntent: " + uri);

        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }


        String type = uri.getLastPathSegment();
        if (isLookUri(uri)) {
            applyLookIntent(activity.getIntent(), uri);
        } else {
            applySkuIntent(activity.getIntent(), uri, type);
        }
    }

    /**
     * A URI counts as a look if its last segment or its Type query parameter equals "Look"
     * ignoring case, or if its last segment or host matches the app's look strings. For example, a
     * URI with ?Type=look matches even when its path ends in another segment.
     */
    public static boolean isLookUri(Uri uri) {
        return "Look".equalsIgnoreCase(uri.getLastPathSegment())
                || "Look".equalsIgnoreCase(uri.getQueryParameter("Type"))
                || Globals.getInstance().getResources().getString(R.string.a_trymakeupcamlooks).equalsIgnoreCase(uri.getLastPathSegment())
                || Globals.getInstance().getResources().getString(R.string.host_trymakeupcamlooks).equalsIgnoreCase(uri.getHost());
    }

    /**
     * Turns the activity intent into a look intent. When SkuGuid is present, the SKU keys are
     * removed from the current intent itself. Everything left is copied into a new intent, which
     * then gets Guid (set even when null) and the source fields.
     */
    private void applyLookIntent(Intent currentIntent, Uri uri) {
        String lookGuid = uri.getQueryParameter("Guid");
        String srcType = uri.getQueryParameter("SourceType");
        String srcId = uri.getQueryParameter("SourceId");

        // Clears the SKU keys, so the copied intent carries no SKU selection alongside the look
        // Guid.
        if (currentIntent.hasExtra("SkuGuid")) {
            currentIntent.removeExtra("SkuGuid");
            currentIntent.removeExtra("SkuItemGuid");
            currentIntent.removeExtra("SkuSubitemGuid");
            currentIntent.removeExtra("PatternGuid");
            currentIntent.removeExtra("PaletteGuid");
            currentIntent.removeExtra("SourceType");
            currentIntent.removeExtra("SourceId");
        }

        final Intent intent = new Intent().putExtras(currentIntent);
        intent.putExtra("Guid", lookGuid);
        ActivityHelper.putStringExtra(intent, "SourceType", srcType);
        ActivityHelper.putStringExtra(intent, "SourceId", srcId);

        // Remembered so a later PIP transition without a target URI applies it again.
        lookUri = uri;
        activityRef.get().setIntent(intent);
        // pipFragment is set here because execute() calls showPipFragment before any intent
        // handling.
        pipFragment.restartCamera();
    }

    /**
     * Removes the look keys, copies the remaining extras, then adds the SKU type and the SKU,
     * item, sub-item, pattern, palette and source values. An empty type (a URI with no path)
     * returns without changing anything, not even lookUri.
     */
    private void applySkuIntent(Intent currentIntent, Uri uri, String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        String skuGuid = uri.getQueryParameter("SkuGuid");
        String skuItemGuid = uri.getQueryParameter("SkuItemGuid");
        String skuSubitemGuid = uri.getQueryParameter("SkuSubitemGuid");
        String skuPatternGuid = uri.getQueryParameter("PatternGuid");
        String skuPaletteGuid = uri.getQueryParameter("PaletteGuid");
        String srcType = uri.getQueryParameter("SourceType");
        String srcId = uri.getQueryParameter("SourceId");

        if (currentIntent.hasExtra("Guid")) {
            currentIntent.removeExtra("Guid");
            currentIntent.removeExtra("SourceType");
            currentIntent.removeExtra("SourceId");
        }

        final Intent intent = new Intent().putExtras(currentIntent);
        // SkuType, SkuGuid and SkuItemGuid are put directly even when null; the other values go
        // through ActivityHelper.
        intent
                .putExtra("SkuType", type)
                .putExtra("SkuGuid", skuGuid)
                .putExtra("SkuItemGuid", skuItemGuid);
        ActivityHelper.putStringExtra(intent, "SkuSubitemGuid", skuSubitemGuid);
        ActivityHelper.putStringExtra(intent, "PatternGuid", skuPatternGuid);
        ActivityHelper.putStringExtra(intent, "PaletteGuid", skuPaletteGuid);
        ActivityHelper.putStringExtra(intent, "SourceType", srcType);
        ActivityHelper.putStringExtra(intent, "SourceId", srcId);

        lookUri = uri;
        activityRef.get().setIntent(intent);
        pipFragment.restartCamera();
    }

    /**
     * Optional; applyPipMode notifies it before each mode change.
     */
    private CameraPanelTransition.PanelStateListener panelStateListener;

    public void setPanelStateListener(CameraPanelTransition.PanelStateListener listener) {
        this.panelStateListener = listener;
    }

    /**
     * Parses "left,top,right,bottom" integers into the static margin and returns whether it
     * succeeded. The default dimension is always added to bottom. With input "0,0,16,8" and a
     * default of 100 px, right becomes 16 and bottom 108. Empty input, or a count other than four,
     * leaves the margin unchanged. A part that is not an integer, including one with spaces (split
     * does not trim), resets left, top and right to 0 and bottom to the default.
     */
    public boolean updatePipMargin(String margin) {
        if (TextUtils.isEmpty(margin)) {
            return false;
        }
        String[] values = margin.split(",");
        if (values.length != 4) {
            return false;
        }
        int defaultBottom =(int) Globals.getInstance().getResources().getDimension(R.dimen.t42dp);
        try {
            pipMargin.left = Integer.parseInt(values[0]);
            pipMargin.top = Integer.parseInt(values[1]);
            pipMargin.right = Integer.parseInt(values[2]);
            pipMargin.bottom = Integer.parseInt(values[3])+defaultBottom;

            Log.d("CameraPanelUIControl", "PIP Margin - left: " + pipMargin.left
                    + " ,top: " + pipMargin.top
                    + " ,right: " + pipMargin.right
                    + " ,bottom: " + pipMargin.bottom
                    + " ,default Margin Bottom: "+defaultBottom);
            return true;
        } catch (NumberFormatException e) {
            Log.d("CameraPanelUIControl", "fail to update PIP Margin: Invalid margin value");
            pipMargin.left = 0;
            pipMargin.top = 0;
            pipMargin.right = 0;
            pipMargin.bottom = defaultBottom;
            return false;
        }
    }

    /**
     * Reapplies the static margins to a panel whose view is already created. If the panel is
     * maximized or transitioning, it restores the layout and returns true. It returns false when
     * the panel is missing, not yet created, or settled and not maximized.
     */
    public boolean tryShowPanel(){
        DraggableLivePanel draggablePanel=getDraggablePanel();
        if (draggablePanel != null && draggablePanel.isViewCreated()) {
            draggablePanel.setTopFragmentMarginRight((int) pipMargin.right);
            draggablePanel.setTopFragmentMarginBottom((int) pipMargin.bottom);
            if (draggablePanel.isMaximized() || (!draggablePanel.isMaximized() && draggablePanel.isTransitioning())) {
                draggablePanel.restoreLayout();

                return true;
            }
        }
        return false;
    }

    /**
     * Returns the default dimension while the bottom margin is 0. After any updatePipMargin call
     * that passes the length check, bottom already includes that default and is returned as
     * stored.
     */
    public static int getPipMarginBottom(){
        return (int)(pipMargin.bottom == 0 ? Globals.getInstance().getResources().getDimension(R.dimen.t42dp):pipMargin.bottom);
    }


    /**
     * Request for one panel change, made by createTransition. The setters return this, so calls
     * can be chained before execute().
     */
    public static class CameraPanelTransition {
        private boolean pauseOnFinish;

        private final CameraPanelUIControl owner;
        private boolean showRequested;
        private PipMode mode;
        private Uri targetUri;
        private boolean animate;

        private CameraPanelTransition(CameraPanelUIControl owner) {
            this.owner = owner;
            reset();
        }

        /**
         * Starts as a hide request with no mode change; animate and pauseOnFinish start false and
         * targetUri null.
         */
        private void reset() {
            showRequested = false;
            mode = PipMode.NO_CHANGE;
        }

        public CameraPanelTransition setAnimated(boolean animate) {
            this.animate = animate;
            return this;
        }

        public CameraPanelTransition setPauseOnFinish(boolean pause) {
            pauseOnFinish = pause;
            return this;
        }

        public CameraPanelTransition setShow(boolean show) {
            this.showRequested = show;
            return this;
        }

        public CameraPanelTransition setMode(PipMode mode) {
            this.mode = mode;
            return this;
        }

        public CameraPanelTransition setTargetUri(Uri uri) {
            this.targetUri = uri;
            return this;
        }

        /**
         * Runs in two timed stages. If this call attached the fragment, the first stage is posted
         * 100 ms later; otherwise it runs inline. A show request resumes the camera, then 500 ms
         * later applies the mode, handles targetUri (or, for PIP only, the remembered lookUri) and
         * pauses again if asked. A hide request only pauses the camera. The fields are read when
         * the tasks run, so setters called after execute() still take effect.
         */
        public void execute() {
            boolean showingPanel = owner.showPipFragment();

            // Delay the handler to wait for showPipFragment()
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (showRequested) {
                        Log.d("CameraPanelUIControl", " showCamera");
                        owner.resumeCamera();

                        // Only a PIP transition replays the remembered URI; FULL_SCREEN and
                        // NO_CHANGE act only on an explicit targetUri.
                        final boolean shouldApplyDefaultIntent = mode == PipMode.PIP;

                        // Apply the pending mode and intent after resumeCamera()
                        Globals.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                owner.decrementTransitionDepth();
                                // NO_CHANGE matches no case, so the UI mode and alpha stay as they
                                // are.
                                switch (mode) {
                                    case PIP:
                                        owner.applyPipMode(true, animate);
                                        owner.getDraggablePanel().setAlpha(1.0f);
                                        break;
                                    case FULL_SCREEN:
                                        owner.applyPipMode(false, animate);
                                        owner.getDraggablePanel().setAlpha(1.0f);
                                        break;
                                }

                                // An explicit target wins. Otherwise a PIP transition replays the
                                // last URI, which is skipped while lookUri is still the initial
                                // Uri.EMPTY instance (checked by reference).
                                if (targetUri != null) {
                                    owner.handleMakeupIntent(targetUri);
                                } else if (shouldApplyDefaultIntent && owner.lookUri != null && owner.lookUri != Uri.EMPTY) {
                                    owner.handleMakeupIntent(owner.lookUri);
                                }

                                // Lets a caller show and configure the panel, then leave the
                                // camera paused.
                                if (pauseOnFinish) {
                                    owner.pauseCamera();
                                }
                            }
                        }, 500L);
                    } else {
                        Log.d("CameraPanelUIControl", " hideCamera");
                        owner.pauseCamera();
                    }
                }
            };
            if (showingPanel) {
                Globals.postDelayed(task, 100L);
            } else {
                task.run();
            }
            owner.incrementTransitionDepth();
        }

        /**
         * NO_CHANGE keeps whatever UI mode the fragment already has.
         */
        enum PipMode {
            NO_CHANGE,
            FULL_SCREEN,
            PIP,
        }

        /**
         * Receives true when the panel enters PIP and false when it goes full screen.
         */
        public interface PanelStateListener {
            void onPipChanged(boolean pipMode);
        }
    }
}
