/*
 * Base fragment for a live-camera makeup panel: it inflates the panel hidden, loads a sku unit for
 * the panel's beauty mode, restores the picked palette or pattern, and then slides the panel in
 * with a PanelAnimationUnit. Each rebuild goes through init, which rebuilds views, chains a new
 * load onto the shared skuObservable and maps the result to whether the panel may animate in;
 * callers that get false wait for a later init. A deeplink in the activity intent is parsed by
 * IntentHandler during init; it either writes palette and pattern straight into the BA settings or
 * loads skus and sku sets, then re-runs init through afterSkuReady or afterSkuFailed. Exclusive
 * mode, video consultation and the color picker change which chrome is shown and what back and
 * close do. Subclasses supply the adapters, the apply configuration and the animation offset.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.common.rx.RxSchedulers;
import com.pf.common.PfCommon;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.utility.HangupFilters;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.IterableConcat;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BaItemSettings;
import com.pf.makeupcam.camera.MakeupCameraController;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.template.LocalizedString;
import com.pf.ymk.template.TemplateInfo;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CLFlurryAgentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMK1To1TryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BackableBusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IapHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import com.pf.common.utility.CacheStrategies;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.InfoMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BaseCameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.PanelAnimationUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressedHandler;

/**
 * Implements SkuUnit.VisibilityListener so sku-unit index changes reach onVisibilityChanged, which
 * hides the camera chrome while the index is 0 and shows it otherwise.
 */
public abstract class CameraBasePanel extends LiveBaseFragment implements CameraPanel, SkuUnit.VisibilityListener {
    @Deprecated
    final ClickThrottler lifecycleHelper;
    /**
     * Holds the one busy session started for a deeplink download; back press, afterSkuReady,
     * afterSkuFailed and the face-contour redirect in handleIntent all close it through this
     * holder.
     */
    private final BusyHolder busyHolder;
    private PanelAnimationUnit animationUnit;
    protected SkuUnit skuUnit;
    /**
     * Runs when the panel leaves, either directly from closePanel or after the close button's
     * leave animation; setBackAction turns null into a no-op, so this is never null.
     */
    private Runnable backAction;
    protected boolean applyFromIntent;
    protected boolean isFromCameraIntent;
    /**
     * Wraps an empty intent with UNDEFINED mode so intentHandler has a value before
     * onActivityCreated replaces it with a handler over the activity's intent.
     */
    final IntentHandler defaultIntentHandler;
    IntentHandler intentHandler;
    private boolean skipInit;
    ImageView watermarkView;
    private RecyclerView colorGridView;
    private View panelView;
    protected final View.OnTouchListener consumeTouchListener;
    ViewChain mediaButtonsGroup;
    View closeButtonContainer;
    ViewChain exclusiveIconGroup;
    private boolean exclusiveMode;
    /**
     * Last index reported to onVisibilityChanged; handleClose treats 0 as a state to undo with
     * restorePicked. The constructor's starting value is nonzero, so close behaves normally before
     * any visibility report arrives.
     */
    private int lastSkuIndex;
    /**
     * True once local skus are ready. While it is false initSkuUnit reports that sku UI init is
     * skipped, so a panel built before local skus finish waits for the re-init that
     * onLocalSkuReady runs.
     */
    private boolean skuInitDone;

    /**
     * Tail of every sku load so far. Each initSkuUnit appends its IAP load and sku-unit load with
     * flatMap and caches the result, so a new load starts only after the previous one has emitted.
     */
    private io.reactivex.Single<Boolean> skuObservable;
    /**
     * Passes only while no animation unit exists, so initPanelAnimation calls gated by it do
     * nothing once a unit has been built; onDestroy clears the unit and lets it pass again.
     */
    private final HangupFilters.HangupFilter panelReadyFilter;

    public CameraBasePanel() {
        this.lifecycleHelper = new ClickThrottler();
        this.busyHolder = new BusyHolder();
        this.backAction = Runnables.doNothing();
        this.defaultIntentHandler = new IntentHandler(new Intent(), BeautyMode.UNDEFINED);
        this.intentHandler = this.defaultIntentHandler;
        // Returning true stops touches on the view it is set on, so they never reach views beneath
        // it.
        this.consumeTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        // Seed of the load chain: an already-completed Single, so the first initSkuUnit starts its
        // loads as soon as it is subscribed.
        this.skuObservable = io.reactivex.Single.just(Boolean.valueOf(false));
        this.lastSkuIndex = 8;
        this.panelReadyFilter = new HangupFilters.HangupFilter() {
            @Override
            public boolean pass() {
                return CameraBasePanel.this.animationUnit == null;
            }
        };
    }

    protected final RecyclerView getColorGridView() {
        return this.colorGridView;
    }

    /**
     * Returns the sku guid, not a display name; requires skuUnit, which only exists after the
     * first init.
     */
    public final String getSkuName() {
        return this.skuUnit.getSkuMetadata().getSkuGuid();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "inflate");
        Log.i("CameraBasePanel", "onCreateView");
        // The panel is inflated invisible and only becomes visible in initPanelAnimation's
        // layout-change callback, right before the enter animation starts.
        this.panelView = inflater.inflate(this.getLayoutResId(), container, false);
        section.close();
        this.panelView.setVisibility(View.INVISIBLE);
        return this.panelView;
    }

    private boolean pendingApply;

    /**
     * Read only by onResume when leaving exclusive mode, where it becomes init's
     * needToApplyFromIntent.
     */
    public void setPendingApply(boolean pendingApply) {
        this.pendingApply = pendingApply;
    }

    @Override
    public void onResume() {
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "onResume");
        Log.i("CameraBasePanel", "onResume");
        super.onResume();
        this.getSkuPanelMode().onClose();
        // The panel was built in exclusive mode but the mode ended while it was paused
        // (leaveExclusiveMode resets it): this mode's BA picks are dropped and the panel is
        // rebuilt from the cleared settings. The init result is ignored and only errors are
        // logged.
        if(this.exclusiveMode && !ExclusiveModeUnit.isActive()) {
            BaItemSettings.getInstance().reset(this.getBeautyMode());
            boolean pendingApply = this.pendingApply;
            MakeupTemplate template = MakeupTemplate.from(BaItemSettings.getInstance(), this.getBeautyMode(), this.getItemSubType());
            this.init(pendingApply, template).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) e -> {
                logExclusiveLeaveError(e);
            });
        }
        section.close();
    }

    private static void logExclusiveLeaveError(Throwable e) throws Exception {
        Log.e("CameraBasePanel", "onResume() to leave Exclusive mode", e);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getSkuPanelMode().onStop();
    }

    /**
     * Sets up the slide-in when filter passes and the activity is alive: the close button gets a
     * one-shot listener that plays the leave animation and then backAction, and a one-shot layout
     * listener makes the panel visible and starts the enter animation after its first layout.
     * Callers pass ALWAYS_PASS to build a fresh unit regardless, or panelReadyFilter to skip when
     * a unit already exists.
     */
    private void initPanelAnimation(View view, HangupFilters.HangupFilter filter) {
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "initPanelAnimationUnit");
        Log.i("CameraBasePanel", "initPanelAnimationUnit");
        if(filter.pass() && HangupFilters.isActivityAlive(this.getActivity())) {
            this.panelUnit.hideItemInfo();
            this.animationUnit = new PanelAnimationUnit(this.getActivity(), view);
            this.closeButtonContainer.setOnClickListener(
                HangupFilters.wrapClickListener(HangupFilters.allOf(HangupFilters.forActivity(this.getActivity()), HangupFilters.forFragment(this)),
                        new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the listener makes later taps do nothing and makes closePanel fall
                    // back to running backAction directly, because hasOnClickListeners then
                    // reports false.
                    v.setOnClickListener(null);
                    if(CameraBasePanel.this.getActivity() != null) {
                        Bundle bundle = CameraBasePanel.this.getActivity().getIntent().getExtras();
                        // The activity extra WITHOUT_BOTTOM_CONTAINER, false when absent or when
                        // there are no extras, is handed to the leave animation together with
                        // backAction.
                        CameraBasePanel.this.animationUnit.leave(CameraBasePanel.this.getAnimationOffset(), CameraBasePanel.this.backAction, Boolean.valueOf(bundle != null && bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false)));
                    }

                    CameraBasePanel.this.panelUnit.hideItemInfo();
                    CameraBasePanel.this.buttonController.hide();
                }
            }));
            // Places the panel at its start offset before the first layout, so the enter animation
            // begins from that position.
            this.animationUnit.setPanelY(this.getAnimationOffset());
            Log.i("CameraBasePanel", "initPanelAnimationUnit register OnLayoutChangeListener");
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.i("CameraBasePanel", "initPanelAnimationUnit onLayoutChange");
                    // Removed on its first call so that later layouts, such as the grid height
                    // changes handled by triggerLayoutHeightChanged, don't replay the enter
                    // animation.
                    v.removeOnLayoutChangeListener(this);
                    // Posted and wrapped in the activity-and-fragment filter, so the panel is
                    // neither shown nor animated if either has gone by the time it runs.
                    Globals.runOnUiThread(HangupFilters.wrapRunnable(CameraBasePanel.this.createHangupFilter(), new Runnable() {
                        @Override
                        public void run() {
                            Log.i("CameraBasePanel", "initPanelAnimationUnit triggerAnimationDoEnter");
                            CameraBasePanel.this.panelView.setVisibility(View.VISIBLE);
                            CameraBasePanel.this.triggerEnterAnimation();
                        }
                    }));
                }
            });
            section.close();
        }
    }

    private HangupFilters.HangupFilter createHangupFilter() {
        return HangupFilters.allOf(HangupFilters.forActivity(this.getActivity()), HangupFilters.forFragment(this));
    }

    /**
     * Returns early once onDestroy has cleared the unit. When the enter animation ends, the
     * runnable binds the sku info, shows the button controller and calls dismissButtons, which in
     * turn tells the sku unit the panel has entered.
     */
    private void triggerEnterAnimation() {
        if(this.animationUnit == null) {
            return;
        }
        // Each link of the null chain falls back to false, so a missing activity, intent or extras
        // means the flag WITHOUT_BOTTOM_CONTAINER_ENTER is off.
        boolean withoutBottom = this.getActivity() != null && this.getActivity().getIntent() != null && this.getActivity().getIntent().getExtras() != null && this.getActivity().getIntent().getExtras().getBoolean("WITHOUT_BOTTOM_CONTAINER_ENTER", false);
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "doEnter");
        this.animationUnit.enter(this.getAnimationOffset(), HangupFilters.wrapRunnable(this.createHangupFilter(), new Runnable() {
            @Override
            public void run() {
                DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "onEnterRunnable");
                CameraBasePanel.this.updateSkuInfo(CameraBasePanel.this.skuUnit);
                CameraBasePanel.this.buttonController.show();
                CameraBasePanel.this.dismissButtons();
                section.close();
            }
        }), Boolean.valueOf(withoutBottom));
        section.close();
    }

    /**
     * Adds a sku-unit notification after the base behaviour, guarded so a call after teardown or
     * before the first init does nothing.
     */
    @Override
    protected void dismissButtons() {
        super.dismissButtons();
        if(this.isPanelAlive() && this.skuUnit != null) {
            this.skuUnit.onPanelEntered();
        }
    }

    /** The panel's height changed (the pattern grid showed or hid): the media buttons follow it. */
    final void triggerLayoutHeightChanged() {
        if(this.animationUnit != null) {
            this.animationUnit.setBottomOffset(this.getAnimationOffset());
        }
    }

    /**
     * Plays the leave animation with no back action, so the panel hides without closing; a no-op
     * before initPanelAnimation or after onDestroy.
     */
    final void hideAnimation() {
        if(this.animationUnit != null) {
            this.animationUnit.leave(this.getAnimationOffset(), null, Boolean.FALSE);
        }
    }

    /**
     * Read once by onActivityCreated and handed to init as its needToApplyFromIntent argument.
     */
    public void setSkipInit(boolean skipInit) {
        this.skipInit = skipInit;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Both flags come from the activity intent at this point; applyFromIntent later decides
        // the chrome in initUiAfterSkuUnitReady.
        this.applyFromIntent = CameraCtrl.shouldApplyFromIntent(Preconditions2.checkNotNull(this.getActivity()).getIntent());
        this.isFromCameraIntent = CameraCtrl.isFromCameraIntent(Preconditions2.checkNotNull(this.getActivity()).getIntent());
        this.intentHandler = new IntentHandler(this.getActivity().getIntent(), this.getBeautyMode());
        if(!this.intentHandler.intentStatus.isValid) {
            // no link of its own (or one already consumed): an earlier link's pick is no longer in force
            BaItemSettings.getInstance().reset(this.getBeautyMode());
        }
        // Only an intent that names skus to load skips this. Invalid and direct-apply intents wait
        // for local skus here, while a load intent gets its local skus through handleIntent,
        // either directly or inside startDownloadSku.
        if(!this.intentHandler.hasSkuToDownload()) {
            this.initLocalSku(this.intentHandler.isDirectApply());
        }

        boolean skipInit = this.skipInit;
        MakeupTemplate template = MakeupTemplate.from(BaItemSettings.getInstance(), this.getBeautyMode(), this.getItemSubType());
        // skipInit is passed as init's needToApplyFromIntent. The panel animates in only when init
        // emits true; false (deeplink being handled or local skus not ready) leaves it hidden for
        // the later init that onLocalSkuReady or afterSkuReady runs.
        this.init(skipInit, template).subscribe((io.reactivex.functions.Consumer<Boolean>) e -> {
            this.onSkuInitFinished(e);
        }, (io.reactivex.functions.Consumer<Throwable>) e -> {
            logActivityCreatedError(e);
        });
        section.close();
    }

    private void onSkuInitFinished(Boolean e) throws Exception {
        if(e.booleanValue()) {
            this.initPanelAnimation(this.panelView, HangupFilters.HangupFilter.ALWAYS_PASS);
        }

    }

    private static void logActivityCreatedError(Throwable e) throws Exception {
        Log.e("CameraBasePanel", "onActivityCreated()", e);
    }

    @Override
    public void onDestroy() {
        // Clearing the unit makes triggerEnterAnimation, hideAnimation and the layout-height hook
        // no-ops and lets panelReadyFilter pass again.
        this.animationUnit = null;
        super.onDestroy();
    }

    /**
     * With the color picker on, back reopens the picker and returns true. Otherwise any download
     * busy session is closed, and the result is false only when an exclusive-mode exit was
     * attempted.
     */
    @Override
    public boolean onBackPressed() {
        if (ColorPickerUnit.isEnabled()) {
            this.openColorPicker();
            return true;
        }
        this.busyHolder.busySession.close();
        return !leaveExclusiveMode();
    }

    /**
     * Checks run in order: color picker on gives true with nothing done; sku index 0 restores the
     * picked item and gives true; active exclusive mode attempts the exit and gives false;
     * otherwise closePanel runs and false is returned. Example: lastSkuIndex 0 in exclusive mode
     * restores the pick and never reaches the exclusive exit.
     */
    public final boolean handleClose() {
        if (ColorPickerUnit.isEnabled()) {
            return true;
        }

        if (lastSkuIndex == 0) {
            this.skuUnit.restorePicked();
            return true;
        }

        if (leaveExclusiveMode()) {
            return false;
        }

        closePanel();
        return false;
    }

    /**
     * Returns false without doing anything when exclusive mode is off or the activity is no longer
     * alive.
     */
    private boolean leaveExclusiveMode() {
        if(ExclusiveModeUnit.isActive()) {
            Activity activity = getActivity();
            if(HangupFilters.isActivityAlive(activity)) {
                try {
                    // Returns true once an exit is attempted, even when no activity handles the
                    // back URI. ExclusiveModeUnit.reset runs only after a successful
                    // startActivity, so after the toast the mode is still active.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, ExclusiveModeUnit.getBackUri()));
                    ExclusiveModeUnit.reset();
                } catch (ActivityNotFoundException e) {
                    Toasts.showText("Can not direct to " + ExclusiveModeUnit.getBackUri());
                }

                return true;
            }
        }
        return false;
    }

    public final void setBackAction(Runnable backAction) {
        this.backAction = backAction != null ? backAction : Runnables.doNothing();
    }

    /**
     * Goes through the close button when initPanelAnimation has armed it, so the leave animation
     * plays before backAction; before that listener exists or after it has fired, runs backAction
     * directly.
     */
    public final void closePanel() {
        if(this.closeButtonContainer != null && this.closeButtonContainer.hasOnClickListeners()) {
            this.closeButtonContainer.callOnClick();
        } else {
            this.backAction.run();
        }

    }

    /**
     * Requires skuUnit from an earlier init.
     */
    void selectSku(SkuMetadata skuMetadata) {
        this.skuUnit.select(skuMetadata);
    }

    /**
     * Rebuilds the panel for template: views, color grid, a busy indicator held until the sku load
     * succeeds, fails or is disposed, then the sku-unit load. Views, busy indicator, sku unit and
     * deeplink handling happen at call time; the loads run when the result is subscribed. It emits
     * true when picks were restored and the panel may animate in, false when sku UI init was
     * skipped. An exception from initViews returns an error Single before the busy indicator
     * starts.
     */
    io.reactivex.Single<Boolean> init(boolean needToApplyFromIntent, MakeupTemplate template) {
        Log.i("CameraBasePanel", "init needToApplyFromIntent: " + needToApplyFromIntent, new NotAnError());
        DebugTrace.TraceSection trace = DebugTrace.begin("CameraBasePanel", "initUI");

        try {
            this.initViews();
        } catch (Throwable e) {
            return io.reactivex.Single.error(e);
        }

        trace.close();
        trace = DebugTrace.begin("CameraBasePanel", "initRecyclerView");
        this.initRecyclerView();
        trace.close();
        trace = DebugTrace.begin("CameraBasePanel", "showBusyIndicator");
        BusySession busySession = this.getSupportUnit();
        trace.close();
        return this.initSkuUnit(template).map(skipSkuInit -> {
            return this.onSkuUnitReady(needToApplyFromIntent, skipSkuInit);
        }).doFinally(() -> {
            closeBusySession(busySession);
        });
    }

    /**
     * Runs on each init's sku-unit result: the subclass hook, chrome selection, then, unless
     * skipped, restoring the picks. Its return value is what decides whether callers animate the
     * panel in.
     */
    private Boolean onSkuUnitReady(boolean needToApplyFromIntent, Boolean skipSkuInit) throws Exception {
        this.onBeforeSkuInit();
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "initUIAfterSkuUnitReady");
        this.initUiAfterSkuUnitReady();
        section.close();
        // skipSkuInit is true while a deeplink is being handled or local skus were not ready; the
        // chrome above is still set so it matches the current mode.
        if(skipSkuInit) {
            return false;
        }
        section = DebugTrace.begin("CameraBasePanel", "initPicked");
        Log.i("CameraBasePanel", "begin initPicked");
        this.initPicked(needToApplyFromIntent);
        Log.i("CameraBasePanel", "finish initPicked");
        section.close();
        // the picker takes the marked colour's; with none on (none marked) it stays off until one is picked
        if(this.getPaletteAdapter().isNonDefaultSelected()) {
            this.onAfterSkuInit();
        }
        return true;
    }

    private static void closeBusySession(BusySession busySession) throws Exception {
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "busySession.close");
        busySession.close();
        section.close();
    }

    /**
     * Marks local skus ready at once when SkuManager already has them. Otherwise it shows a busy
     * indicator, loads them and, on completion, re-runs init so a panel built while they were
     * missing gets its picks and its enter animation.
     */
    void initLocalSku(boolean needToApplyFromIntent) {
        Log.i("CameraBasePanel", "initLocalSku()");
        this.skuInitDone = false;
        if(SkuManager.getInstance().isLocalSkuReady()) {
            Log.i("CameraBasePanel", "initLocalSku already finish, don't wait for sku");
            this.skuInitDone = true;
        } else {
            BusySession busySession = this.getSupportUnit();
            // initLocalSkuOnce's own doOnComplete sits upstream and sets skuInitDone first, so the
            // re-init in onLocalSkuReady is not skipped for missing local skus.
            this.initLocalSkuOnce().doOnComplete(() -> {
                this.onLocalSkuReady(needToApplyFromIntent);
            }).doFinally(busySession::close).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, (io.reactivex.functions.Consumer<Throwable>) e -> {
                logLocalSkuError(e);
            });
        }
    }

    private void onLocalSkuReady(boolean needToApplyFromIntent) throws Exception {
        // Skipped once the fragment is gone; the loaded local skus stay in SkuManager.
        if(HangupFilters.forFragment(this).pass()) {
            this.init(needToApplyFromIntent, MakeupTemplate.from(BaItemSettings.getInstance(), this.getBeautyMode(), this.getItemSubType())).subscribe((io.reactivex.functions.Consumer<Boolean>) e -> {
                this.onLocalSkuInitFinished(e);
            }, (io.reactivex.functions.Consumer<Throwable>) e -> {
                logLocalSkuError(e);
            });
        }

    }

    private void onLocalSkuInitFinished(Boolean e) throws Exception {
        // panelReadyFilter keeps a second animation unit from being built when an earlier init
        // already made one.
        this.initPanelAnimation(this.panelView, this.panelReadyFilter);
    }

    private static void logLocalSkuError(Throwable e) throws Exception {
        Log.e("CameraBasePanel", "createInitLocalSkuCompletable", e);
    }

    /**
     * Completes on the main thread after SkuManager loads local skus for this feature type and the
     * current consultation key, or at once when they are already ready; skuInitDone stays false
     * until then. Used by initLocalSku, the local-sku deeplink path and startDownloadSku.
     */
    private io.reactivex.Completable initLocalSkuOnce() {
        Log.i("CameraBasePanel", "begin initLocalSkuOnce");
        io.reactivex.Completable completable = io.reactivex.Completable.complete();
        this.skuInitDone = false;
        if(!SkuManager.getInstance().isLocalSkuReady()) {
            completable = SkuManager.getInstance().initLocalSku(this.getBeautyMode().getFeatureType().toString(), ConsultationKeyProvider.currentKey());
        }

        return completable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> {
            this.onLocalSkuOnceComplete();
        });
    }

    private void onLocalSkuOnceComplete() throws Exception {
        this.skuInitDone = true;
        Log.i("CameraBasePanel", "initLocalSkuOnce complete");
    }

    /**
     * Rebuilds from the current BA settings with needToApplyFromIntent false; the result is
     * ignored, so the panel's visibility and animation are left as they are.
     */
    @Override
    public void refresh() {
        boolean skipInit = false;
        MakeupTemplate template = MakeupTemplate.from(BaItemSettings.getInstance(), this.getBeautyMode(), this.getItemSubType());
        this.init(skipInit, template).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) e -> {
            Log.e("CameraBasePanel", "refresh()", e);
        });
    }

    /**
     * Requires skuUnit; re-evaluates the exclusive action row after the sku unit and panel unit
     * have been reset.
     */
    protected void refreshSkuPanel() {
        this.skuUnit.refresh();
        this.panelUnit.reset();
        this.initExclusiveActionButton();
    }

    /**
     * Called at the start of every init, so these lookups and listeners are redone each time.
     * exclusiveIconGroup and mediaButtonsGroup mix panel views with activity ids, and the mode UI
     * methods show one group while hiding the other.
     */
    protected void initViews() {
        this.closeButtonContainer = this.findViewById(R.id.livePanelCloseBtnContainer);
        // The color container swallows touches, so taps on its empty parts don't pass through to
        // views under the panel.
        this.findViewById(R.id.liveColorContainerView).setOnTouchListener(this.consumeTouchListener);
        this.watermarkView = (ImageView)this.findViewById(R.id.exclusive_mode_watermark);
        this.exclusiveIconGroup = ViewChain.withActivity(this.getActivity(), watermarkView, R.id.exclusiveModeCameraBackIcon);
        this.mediaButtonsGroup = ViewChain.withActivity(this.getActivity(), R.id.cameraMediaButtons, closeButtonContainer, R.id.cameraBackIcon);
        this.initNewColorPickerButton();
        this.initColorPickerButton();
    }

    /**
     * Picks the chrome from current state; it runs after every sku load and every series change.
     * Exclusive mode, consultation or direct entry all get the exclusive layout. Otherwise
     * apply-from-intent hides the media buttons and close, meeting info hides only close, and
     * anything else gets the normal layout.
     */
    protected void initUiAfterSkuUnitReady() {
        Log.i("CameraBasePanel", "begin initUIAfterSkuUnitReady");
        // Stored for onResume, which rebuilds the panel when this was true but the mode has since
        // ended.
        this.exclusiveMode = ExclusiveModeUnit.isActive();
        if(!this.exclusiveMode && !this.isConsultation && !this.isDirectEntry) {
            if(this.applyFromIntent) {
                this.hideForApplyFromIntent();
            } else if(this.hasMeetingInfo) {
                this.hideCloseButton();
            } else {
                this.showNormalModeUi();
            }
        } else {
            this.showExclusiveModeUi();
        }

        Log.i("CameraBasePanel", "finish initUIAfterSkuUnitReady");
    }

    protected void showExclusiveModeUi() {
        this.exclusiveIconGroup.setVisibility(View.VISIBLE);
        this.mediaButtonsGroup.setVisibility(View.GONE);
        // Needs the sku unit's metadata, so this can only follow a sku-unit load; the watermark is
        // chosen by the current sku guid.
        this.watermarkView.setImageURI(ExclusiveModeUnit.getWaterMarkUri(this.skuUnit.getSkuMetadata().getSkuGuid()));
    }

    protected void hideForApplyFromIntent() {
        ViewChain.withActivity(this.getActivity(), R.id.cameraMediaButtons, closeButtonContainer).setVisibility(View.GONE);
    }

    protected void hideCloseButton() {
        this.closeButtonContainer.setVisibility(View.GONE);
    }

    protected void showNormalModeUi() {
        this.mediaButtonsGroup.setVisibility(View.VISIBLE);
        this.exclusiveIconGroup.setVisibility(View.GONE);
        // A null URI clears a watermark left from an earlier exclusive session.
        this.watermarkView.setImageURI(null);
    }

    /**
     * Only while the color-picker sku downloader is active: shows the new picker buttons, makes
     * close ask to leave the picker and back reopen it, and collapses every
     * livePanelCloseBtnContainer to zero size so the normal close button takes no room.
     */
    private void initNewColorPickerButton() {
        if(!SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            return;
        }

        BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();
        ViewStub stub = (ViewStub)this.findViewById(R.id.editingNewColorPickerButtonContainerStub);
        // A ViewStub is replaced in the hierarchy once shown, so on a later initViews the stub is
        // not found and setup is not repeated.
        if(activity == null || stub == null) {
            return;
        }

        stub.setVisibility(View.VISIBLE);
        this.findViewById(R.id.editingNewColorPickerCloseButton).setOnClickListener(view -> {
            openColorPickerUnit(activity, view);
        });
        View backButton = this.findViewById(R.id.color_picker_camera_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> {
            this.onColorPickerBackClick(view);
        });
        Iterator iterator = ViewChain.withView(this.getView(), R.id.livePanelCloseBtnContainer).iterator();

        while(iterator.hasNext()) {
            View container = (View)iterator.next();
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.height = 0;
            layoutParams.width = 0;
            container.setLayoutParams(layoutParams);
        }

    }

    private static void openColorPickerUnit(BaseFragmentActivity activity, View view) {
        ColorPickerUnit.showLeaveDialog(activity);
    }

    private void onColorPickerBackClick(View view) {
        this.openColorPicker();
    }

    /**
     * Shown only when the new picker is off, so at most one picker button appears; once inflated
     * the stub is no longer found and later calls do nothing.
     */
    private void initColorPickerButton() {
        if(ColorPickerUnit.isEnabled() && !SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            ViewStub stub = (ViewStub)this.findViewById(R.id.editingColorPickerButtonStub);
            if(stub != null) {
                stub.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Hands the current edit item to EditViewActivity: in sku-set mode the feature type and sku
     * set guid, otherwise sku guid, sku type, palette id and pattern id. Requires
     * getDataEditCenter to return an item with metadata.
     */
    protected void openColorPicker() {
        MakeupState.MakeupItem editInfo = this.getDataEditCenter();
        if(ColorPickerUnit.isSkuSetMode()) {
            this.startActivity((new Intent(this.getContext(), EditViewActivity.class)).putExtra("COLOR_PICKER_SKU_TYPE", this.getBeautyMode().getFeatureType().toString()).putExtra("COLOR_PICKER_SKU_SET_ID", editInfo.getSkuSetGuid()));
        } else {
            this.startActivity((new Intent(this.getContext(), EditViewActivity.class)).putExtra("COLOR_PICKER_SKU_ID", editInfo.getSkuMetadata().getSkuGuid()).putExtra("COLOR_PICKER_SKU_TYPE", editInfo.getSkuMetadata().getType()).putExtra("COLOR_PICKER_PALETTE_ID", editInfo.getPaletteId()).putExtra("COLOR_PICKER_PATTERN_ID", editInfo.getPatternId()));
        }

    }

    /**
     * Builds the action row shown in exclusive mode from the item selected in the pattern adapter
     * for pattern modes, or the palette adapter otherwise. With no selection (position -1) or a
     * dead activity the container is left untouched; outside exclusive mode it is hidden. The row
     * is a one-item adapter whose item copies the selection and is bound by a separate SkuUnit on
     * the same panel.
     */
    protected void initExclusiveActionButton() {
        EditingSessionAdapter<?, ?> selectedAdapter;
        if(SkuTemplateUtils.isPatternType(this.getBeautyMode())) {
            selectedAdapter = this.getPatternAdapter();
        } else {
            selectedAdapter = this.getPaletteAdapter();
        }

        if(selectedAdapter != null && selectedAdapter.getFirstSelectedPosition() != -1 && HangupFilters.isActivityAlive(this.getActivity())) {
            final RecyclerView actionContainer = (RecyclerView)this.findViewById(R.id.exclusive_mode_action_button_container);
            if(ExclusiveModeUnit.isActive()) {
                actionContainer.setVisibility(View.VISIBLE);
                final SelectableAdapter.ViewHolderFactory<EditingSessionAdapter.ItemViewHolder> holderFactory = new SelectableAdapter.ViewHolderFactory<EditingSessionAdapter.ItemViewHolder>() {
                    @Override
                    public EditingSessionAdapter.ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                        return this.create(inflater, parent);
                    }

                    public EditingSessionAdapter.ItemViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                        // Barcode mode uses its own layout, which carries the scan button bound in
                        // onBindViewHolder.
                        return new EditingSessionAdapter.ItemViewHolder(inflater.inflate(ExclusiveModeUnit.isBarcodeMode() ? R.layout.unit_barcode_exclusive_mode_action_button : R.layout.unit_exclusive_mode_action_button, parent, false));
                    }
                };
                final EditingSessionAdapter.ItemData itemData = selectedAdapter.getItem(selectedAdapter.getFirstSelectedPosition());
                final EditingSessionAdapter<EditingSessionAdapter.ItemData, EditingSessionAdapter.ItemViewHolder> adapter = new EditingSessionAdapter<EditingSessionAdapter.ItemData, EditingSessionAdapter.ItemViewHolder>(this.getActivity(), Collections.singletonList(holderFactory)) {
                    @Override
                    public void onBindViewHolder(EditingSessionAdapter.ItemViewHolder viewHolder, int position) {
                        super.onBindViewHolder(viewHolder, position);
                        // In barcode mode the row and its button container are forced visible;
                        // otherwise the row copies whatever visibility the base binding gave the
                        // item's button container, so an item without buttons hides the whole row.
                        if(ExclusiveModeUnit.isBarcodeMode()) {
                            actionContainer.setVisibility(View.VISIBLE);
                            viewHolder.itemView.findViewById(R.id.item_button_container).setVisibility(View.VISIBLE);
                            viewHolder.itemView.findViewById(R.id.item_scan_new_product_button).setOnClickListener(view -> {
                                this.onScanClick(view);
                            });
                        } else {
                            actionContainer.setVisibility(viewHolder.itemView.findViewById(R.id.item_button_container).getVisibility());
                        }

                    }

                    private void onScanClick(View view) {
                        (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SCAN_PRODUCT, CameraBasePanel.this.camera.getMode(), CameraBasePanel.this.camera.getTabCategory())).send();
                        this.startBarcodeActivity();
                    }

                    // Opens the barcode back URI, copying six string extras from the activity
                    // intent as query parameters, each only when non-empty. Example: SourceType
                    // "x" with an empty StoreID adds only SourceType=x. When no activity handles
                    // the URI a toast names it.
                    private void startBarcodeActivity() {
                        Activity activity = this.getActivity();
                        if(HangupFilters.forActivity(activity).pass()) {
                            try {
                                Intent intent = activity.getIntent();
                                Uri.Builder builder = ExclusiveModeUnit.getBarcodeBackUri().buildUpon();
                                if(!TextUtils.isEmpty(intent.getStringExtra("SourceType"))) {
                                    builder.appendQueryParameter("SourceType", intent.getStringExtra("SourceType"));
                                }

                                if(!TextUtils.isEmpty(intent.getStringExtra("SourceId"))) {
                                    builder.appendQueryParameter("SourceId", intent.getStringExtra("SourceId"));
                                }

                                if(!TextUtils.isEmpty(intent.getStringExtra("format"))) {
                                    builder.appendQueryParameter("format", intent.getStringExtra("format"));
                                }

                                if(!TextUtils.isEmpty(intent.getStringExtra("CampaignID"))) {
                                    builder.appendQueryParameter("CampaignID", intent.getStringExtra("CampaignID"));
                                }

                                if(!TextUtils.isEmpty(intent.getStringExtra("StoreID"))) {
                                    builder.appendQueryParameter("StoreID", intent.getStringExtra("StoreID"));
                                }

                                if(!TextUtils.isEmpty(intent.getStringExtra("CustomerID"))) {
                                    builder.appendQueryParameter("CustomerID", intent.getStringExtra("CustomerID"));
                                }

                                Uri uri = builder.build();
                                Log.i("CameraBasePanel", "startBarcodeActivity(): barcode uri = " + uri);
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException e) {
                                Toasts.showText("Can not direct to " + ExclusiveModeUnit.getBarcodeBackUri());
                            }

                        }
                    }
                };
                // Copy of the activated item with an empty template name. getProductModel delegates to
                // the original, so the shop-button binding acts on the real sku item.
                adapter.replaceItems(Collections.singletonList(new EditingSessionAdapter.ItemData(itemData.getSkuKey(), new LocalizedString(), itemData.getLabel(), itemData.getSourceType(), false, itemData.getBeautyMode()) {
                    @Override
                    public SkuUnit2.ItemHolder<?> getProductModel() {
                        return itemData.getProductModel();
                    }
                }));
                // Handed to bindItem; when run it only sends a BUY_NOW event, the hair-cam one
                // when the activity intent is a hair-cam intent and the live-cam one otherwise,
                // and nothing without an activity.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(CameraBasePanel.this.getActivity() != null) {
                            if(CameraCtrl.isHairCam(CameraBasePanel.this.getActivity().getIntent())) {
                                (new YMKHairCamEvent(YMKHairCamEvent.Operation.BUY_NOW)).send();
                            } else {
                                (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.BUY_NOW, CameraBasePanel.this.camera.getMode(), CameraBasePanel.this.camera.getTabCategory())).send();
                            }
                        }

                    }
                };
                (new SkuUnit(this.skuUnit.getPanel())).bindItem(adapter, runnable, null, this.getItemSubType());
                actionContainer.setAdapter(adapter);
                adapter.selectSingle(0);
            } else {
                actionContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Configures the sku unit for live use: compact in direct entry, shop buttons off during a
     * meeting, and a series listener that re-runs the metadata hook, sku info, onSkuPicked and
     * chrome selection; onSkuPicked gets true unless the button controller is controlling.
     * SkuTemplateUtils.prepare runs before the builder is returned, so its effects come before
     * build().
     */
    SkuUnit.Builder createSkuUnitBuilder(final MakeupTemplate template) {
        SkuUnit.Builder newContext = (new SkuUnit.Builder(this)).setCameraHost(this.camera.getSkuUnitHost()).enableLiveMode().setCompactMode(this.isDirectEntry).setShowShopButtons(!VideoConsultationUtility.isInMeeting()).setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit skuUnit, SkuMetadata metadata, boolean isFromInit) {
                CameraBasePanel.this.onSkuMetadataSet(metadata);
                CameraBasePanel.this.updateSkuInfo(skuUnit);
                CameraBasePanel.this.onSkuPicked(!CameraBasePanel.this.buttonController.isControlling());
                CameraBasePanel.this.initUiAfterSkuUnitReady();
            }
        });
        // getItemSubType is null by default, so no subtype restriction is set unless a subclass
        // returns one.
        if(this.getItemSubType() != null) {
            newContext.setItemSubTypes(new ItemSubType[]{this.getItemSubType()});
        }

        boolean isSeries = SkuManager2.isPerfectStyle(template.getSkuId());
        // In a meeting the unit switches to consultation mode, and series switching is turned off
        // when the template's sku is a perfect-style one.
        if(VideoConsultationUtility.isInMeeting()) {
            if(isSeries) {
                newContext.series().disable();
            }

            newContext.consultationMode();
        }

        SkuTemplateUtils.prepare(this.getActivity(), template, this.getBeautyMode());
        return newContext;
    }

    /**
     * Replaces skuUnit at call time and fixes the skip flag before any load: skip when
     * handleIntentSku took over a deeplink or local skus are not ready. Because handleIntentSku is
     * the left operand of ||, the deeplink is handled on every call. The chain then appends an IAP
     * load and the sku-unit load onto skuObservable, reports metadata and sku info on success and
     * emits the skip flag; cache() lets the next call chain onto this result without repeating the
     * loads.
     */
    private io.reactivex.Single<Boolean> initSkuUnit(MakeupTemplate template) {
        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "initSkuUnit");
        Log.i("CameraBasePanel", "begin initSkuUnit");
        this.skuUnit = this.createSkuUnitBuilder(template).build();
        final boolean skipSkuUIInit = this.handleIntentSku() || !this.skuInitDone;
        io.reactivex.Single result = skuObservable = skuObservable.flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) isInitReady -> {
            // The IAP load's result is ignored; it only has to finish before the sku unit loads.
            return IapHelper.Loader.get().load(Boolean.valueOf(false));
        })).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) isInitReady -> {
            return this.skuUnit.load(template);
        })).compose(RxHangUpSingle.create(HangupFilters.forFragment(this))).map(isReady -> {
            this.onSkuMetadataSet(this.skuUnit.getSkuMetadata());
            this.updateSkuInfo(this.skuUnit);
            Log.i("CameraBasePanel", "finish initSkuUnit skipInit=" + skipSkuUIInit);
            return skipSkuUIInit;
        }).cache();
        section.close();
        return result;
    }

    /**
     * True for a URL that is incomplete, asks to apply none, or names sku sets. Example: a
     * complete single-sku URL with applyNone false gives false; the same URL with applyNone true
     * gives true. handleIntent also uses it to decide whether to enable BA settings.
     */
    private static boolean needToApplyFromIntent(SkuTemplateUtils.SkuTryItUrl url) {
        return !url.isComplete() || url.isApplyNone() || !CollectionUtils.isEmpty(url.getSkuSetGuids());
    }

    /**
     * Reads the activity's current intent on every call; once consumeDeeplink strips SkuType the
     * next parse is invalid and this returns false, so a link is handled once. Returns false with
     * no activity.
     */
    private boolean handleIntentSku() {
        return this.getActivity() != null?(new IntentHandler(this.getActivity().getIntent(), this.getBeautyMode())).handleIntent():false;
    }

    /**
     * Hook, empty here, called after each sku-unit load and each series change with the new
     * metadata.
     */
    void onSkuMetadataSet(SkuMetadata skuMetadata) {
    }

    /**
     * Does nothing when both palette and pattern are empty. Otherwise the one matching the mode's
     * type is, if empty, filled from the third argument, which handleIntent passes the intent's
     * sku item guid; both then go to setTemplateItems. Example: pattern mode, palette "p", pattern
     * "" → pattern becomes the sku item guid.
     */
    private void applyTemplateIntent(String templateIntentBaPalette, String templateIntentBaPattern, String templateIntentSkuType) {
        if(!TextUtils.isEmpty(templateIntentBaPalette) || !TextUtils.isEmpty(templateIntentBaPattern)) {
            if(SkuTemplateUtils.isPatternType(this.getBeautyMode())) {
                if(TextUtils.isEmpty(templateIntentBaPattern)) {
                    templateIntentBaPattern = templateIntentSkuType;
                }
            } else if(TextUtils.isEmpty(templateIntentBaPalette)) {
                templateIntentBaPalette = templateIntentSkuType;
            }

            this.setTemplateItems(templateIntentBaPalette, templateIntentBaPattern);
        }

    }

    /**
     * True when the activity intent carries a back-target intent whose extras hold a non-empty
     * c_id; the downloads then request teaching skus.
     */
    private boolean isPendingApplyTeachingSkuType() {
        if(!HangupFilters.isActivityAlive(this.getActivity())) {
            return false;
        } else {
            Intent activeIntent = (Intent)this.getActivity().getIntent().getParcelableExtra(PfCommon.getContext().getString(R.string.BACK_TARGET_INTENT));
            return activeIntent != null && activeIntent.getExtras() != null && !TextUtils.isEmpty(activeIntent.getExtras().getString("c_id"));
        }
    }

    /**
     * For a sku-set URL, fetches the sets, saves them, then reads their sku guids from skuSetSync
     * and preloads each, in the order skuSetSync returns them. For a plain URL, yields only the
     * URL's sku guid. Outside exclusive mode the requested sets are also added to SkuSetUnit's
     * excluded ids.
     */
    private static io.reactivex.Single<List<String>> fetchSkuGuids(SkuTemplateUtils.SkuTryItUrl url) {
        if(!CollectionUtils.isEmpty(url.getSkuSetGuids())) {
            if(!ExclusiveModeUnit.isActive()) {
                SkuSetUnit.addExcludedSkuSetIds(url.getSkuSetGuids());
            }

            // Sku sets are requested in chunks of 30 ids
            return io.reactivex.Observable.fromIterable(Lists.partition(url.getSkuSetGuids(), 30)).flatMapSingle(list -> requestSkuSets(list)).flatMapIterable(SkuSetListResponse::getPayloads).toList().flatMapCompletable(skuSets -> {
                return saveSkuSets(skuSets);
            }).andThen(PanelDataCenter.skuSetSync.getSkuGuids(url.getSkuSetGuids())).flattenAsObservable(io.reactivex.internal.functions.Functions.<Iterable<String>>identity()).map(skuGuid -> {
                return registerSkuGuid(skuGuid);
            }).toList();
        } else {
            return io.reactivex.Single.just(Collections.singletonList(url.skuGuid));
        }
    }

    private static io.reactivex.SingleSource<SkuSetListResponse> requestSkuSets(List<String> skuSetGuids) throws Exception {
        MakeupApi.FetchSkuSets request = new MakeupApi.FetchSkuSets(skuSetGuids);
        request.setStrategy(CacheStrategies.Strategy.DELAY_ONE);
        // In exclusive mode the request asks for the exclusive set list.
        if(ExclusiveModeUnit.isActive()) {
            request.setMode(GetSkuSetList.Mode.EXCLUSIVE);
        }

        return request.toObservable();
    }

    /**
     * Logs each set id, then hands the whole list to skuSetSync; the chain continues only once
     * that update completes.
     */
    private static CompletableSource saveSkuSets(List data) throws Exception {
        Iterator iterator = data.iterator();

        while(iterator.hasNext()) {
            Log.i("CameraBasePanel", "getSkuSetList, skuSetId: " + ((SkuSetListResponse.SkuSet2)iterator.next()).skuSetId);
        }

        return PanelDataCenter.skuSetSync.updateSkuSets(data, true);
    }

    private static String registerSkuGuid(String skuGuid) throws Exception {
        // Preloading is a side effect of the map step; the guid passes through unchanged.
        SkuUnit.preloadSku(skuGuid);
        return skuGuid;
    }

    /**
     * Returns a future that the Rx chain completes. Two Singles are merged: the downloads of every
     * guid from fetchSkuGuids and the local-sku load; toList waits for both and drops their
     * values, then metadata for syncSkuGuid is read and delivered on the main thread. Success sets
     * the future; an error runs afterSkuFailed, acks a connected consultation and fails the
     * future; disposal runs afterSkuFailed and cancels it.
     */
    private ListenableFuture<SkuMetadata> startDownloadSku(SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        SettableFuture<SkuMetadata> futureSkuMetadata = SettableFuture.create();
        Log.i("CameraBasePanel", "startDownloadSku");
        // Read once before the chain starts, so later intent changes don't affect the request.
        boolean isPendingApplyTeachingSkuType = this.isPendingApplyTeachingSkuType();
        // A set URL syncs on its focus set guid and a single-sku URL on its sku guid; this guid is
        // what loadSkuMetadata receives.
        final String syncSkuGuid = CollectionUtils.isEmpty(skuTryItUrl.getSkuSetGuids())?skuTryItUrl.skuGuid:skuTryItUrl.getFocusSkuSetGuid();
        this.addDisposable(io.reactivex.Single.merge(fetchSkuGuids(skuTryItUrl).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, io.reactivex.SingleSource>) list -> {
            return downloadSkus(isPendingApplyTeachingSkuType, list);
        })), this.initLocalSkuOnce().toSingle(() -> syncSkuGuid)).toList().map(results -> {
            return syncSkuGuid;
        }).map(skuGuid -> {
            return loadSkuMetadata((String) skuGuid);
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnDispose(() -> {
            this.onDownloadDisposed(futureSkuMetadata);
        }).subscribe((io.reactivex.functions.Consumer<SkuMetadata>) result -> {
            onSkuDownloaded(skuTryItUrl, futureSkuMetadata, result);
        }, (io.reactivex.functions.Consumer<Throwable>) e -> {
            this.onDownloadFailed(futureSkuMetadata, e);
        }));
        return futureSkuMetadata;
    }

    /**
     * Downloads all guids at high priority, as teaching skus when flagged and as exclusive in
     * exclusive mode or during a meeting. A result without a value throws its error, which fails
     * the whole list.
     */
    private static io.reactivex.SingleSource downloadSkus(boolean isPendingApplyTeachingSkuType, List<String> skuGuids) throws Exception {
        return SkuManager2.getInstance().downloadIds(skuGuids, (new SkuConfig.SkuRequestBuilder()).setPriority(NetworkTaskManager.TaskPriority.HIGH).setTeachingSku(isPendingApplyTeachingSkuType).setExclusive(ExclusiveModeUnit.isActive() || VideoConsultationUtility.isInMeeting()).build()).map(result -> {
            return unwrapResult(result);
        }).toList();
    }

    private static String unwrapResult(SkuResult result) throws Exception {
        if(!result.isPresent()) {
            throw Exceptions.propagate(result.getError());
        } else {
            return (String)result.get();
        }
    }

    private static SkuMetadata loadSkuMetadata(String skuGuid) throws Exception {
        return SkuManager.getInstance().getMetadata(skuGuid);
    }

    /**
     * Disposal is handled like a failure: the panel is rebuilt from BA settings through
     * afterSkuFailed and waiters see a cancelled future.
     */
    private void onDownloadDisposed(SettableFuture<SkuMetadata> futureSkuMetadata) throws Exception {
        Log.i("CameraBasePanel", "Download sku disposed");
        this.afterSkuFailed(new Throwable("Download sku is disposed"));
        futureSkuMetadata.cancel(false);
    }

    private static void onSkuDownloaded(SkuTemplateUtils.SkuTryItUrl skuTryItUrl, SettableFuture<SkuMetadata> futureSkuMetadata, SkuMetadata metadata) throws Exception {
        Log.i("CameraBasePanel", "sku " + metadata.getSkuGuid() + " is downloaded");
        // Logging only; the future is set whatever this availability check says.
        Log.i("CameraBasePanel", "skuUrlContent isReady: " + SkuManager.getInstance().isSkuAvailable(skuTryItUrl.skuGuid, false));
        futureSkuMetadata.set(metadata);
    }

    private void onDownloadFailed(SettableFuture<SkuMetadata> futureSkuMetadata, Throwable e) throws Exception {
        this.afterSkuFailed(e);
        // A connected consultation is told the download failed before the future fails.
        if(this.doServerMsg.isConnected()) {
            this.doServerMsg.sendAck(MessageHelper.Error.DOWNLOAD_SKU_FAIL);
        }

        futureSkuMetadata.setException(e);
    }

    /**
     * Replaces this mode's BA settings: clears them, stores the palette and pattern guids, and
     * puts the default sku as the mode's live makeup sku.
     */
    private void setTemplateItems(String applyEffectSkuPartGuid, String skuPartName) {
        BaItemSettings.getInstance().clear(this.getBeautyMode());
        BaItemSettings.getInstance().setPaletteGuid(this.getBeautyMode(), applyEffectSkuPartGuid);
        BaItemSettings.getInstance().setPatternGuid(this.getBeautyMode(), skuPartName);
        LiveMakeupDataBuilder.putSku(this.getBeautyMode(), SkuManager2.DEFAULT_SKU);
    }

    private void showBusyIndicatorForDownload() {
        // The cast assumes getSupportUnit() returns a BackableBusySession. The camera back
        // button stays touchable while the download blocks the panel.
        BackableBusySession session = (BackableBusySession)this.getSupportUnit();
        session.setTouchableViews(ViewChain.withActivity(this.getActivity(), R.id.cameraBackButton));
        session.setCancelable(true);
        // Back on the overlay closes the session and passes a synthetic key event, built from
        // fixed values, to the activity's onKeyUp if the activity is alive; it then returns false.
        session.setBackPressedHandler(new BackPressedHandler() {
            @Override
            public boolean onBackPressed() {
                CameraBasePanel.this.busyHolder.busySession.close();
                KeyEvent keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, 4, 0, 0, -1, 0, 512);
                if(HangupFilters.isActivityAlive(CameraBasePanel.this.getActivity())) {
                    CameraBasePanel.this.getActivity().onKeyUp(4, keyEvent);
                }

                return false;
            }
        });
        // Only one download session is held at a time: an existing one is closed before the new
        // one is stored.
        if(this.busyHolder.busySession.hasSession()) {
            this.busyHolder.busySession.close();
        }

        this.busyHolder.busySession.setSession(session);
    }

    private void initRecyclerView() {
        this.colorGridView = (RecyclerView) this.findViewById(R.id.liveColorGridView);
    }

    /**
     * Acts only when the sku unit has a picked item: it is restored and onSkuPicked receives
     * needToApplyFromIntent.
     */
    protected void initPicked(boolean needToApplyFromIntent) {
        if(this.skuUnit.hasPicked()) {
            this.skuUnit.restorePicked();
            this.onSkuPicked(needToApplyFromIntent);
        }
    }

    /**
     * Called after picks are restored and on every series change; the flag is init's
     * needToApplyFromIntent or, on a series change, true unless the button controller is
     * controlling.
     */
    protected abstract void onSkuPicked(boolean needToApplyFromIntent);

    protected abstract RecyclerView getPatternRecyclerView();

    protected abstract CameraPaletteAdapter getPaletteAdapter();

    protected abstract CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode);

    protected void doExtraSetup() {
    }

    /**
     * Runs before each sku init, once the sku unit has loaded (after the panel's own
     * onActivityCreated has built its views); panels disable here what needs the sku unit.
     */
    protected void onBeforeSkuInit() {
    }

    /**
     * Runs after a sku init that restored the picked items; panels read the picked palette and
     * pattern here.
     */
    protected void onAfterSkuInit() {
    }

    protected abstract CameraPatternAdapter getPatternAdapter();

    protected abstract CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideoMode);

    /**
     * The live makeup item this panel edits.
     */
    abstract MakeupState.MakeupItem getDataEditCenter();

    /**
     * Runs on MakeupCameraController.executor through createApplyConfigurationAsync; a null future
     * or an invalid configuration fails the apply.
     */
    protected abstract ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration();

    /**
     * Used as the start, leave and bottom offset in every PanelAnimationUnit call.
     */
    protected abstract float getAnimationOffset();

    protected void doExtraTeardown() {
    }

    public abstract void resetPanel();

    /**
     * Turns BA settings on for this mode if needed, then rebuilds with needToApplyFromIntent
     * false; the result is ignored, so the panel's animation state stays as it is.
     */
    @Override
    public void onNewIntent() {
        if(!BaItemSettings.getInstance().isEnabled(this.getBeautyMode())) {
            BaItemSettings.getInstance().enable(this.getBeautyMode());
        }

        MakeupTemplate template = MakeupTemplate.from(BaItemSettings.getInstance(), this.getBeautyMode(), this.getItemSubType());
        this.init(false, template).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) e -> {
            logNewIntentError(e);
        });
    }

    private static void logNewIntentError(Throwable e) throws Exception {
        Log.e("CameraBasePanel", "onNewIntent", e);
    }

    /**
     * Hides camera chrome while the sku index is 0 and shows it otherwise, then forwards to the
     * camera. Ignored when activity or fragment is gone, in which case lastSkuIndex is not updated
     * either. INVISIBLE keeps the chrome's layout space.
     */
    @Override
    public void onVisibilityChanged(SkuUnit skuUnit, int skuIndex) {
        if(HangupFilters.isActivityAlive(this.getActivity()) && HangupFilters.isFragmentAlive(this)) {
            this.lastSkuIndex = skuIndex;
            // Consultation and direct entry only ever hide the media button container, whatever
            // the index.
            if(!this.isConsultation && !this.isDirectEntry) {
                ViewChain viewChain;
                // Intents with a bottom bar add the bottom bar and category containers to the
                // chain.
                if(CameraCtrl.hasBottomBar(this.getActivity().getIntent())) {
                    viewChain = ViewChain.withActivity(this.getActivity(), R.id.liveCamMenuContainer, R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer, R.id.cameraBottomBarContainer, R.id.liveCameraCategoryContainer);
                } else {
                    viewChain = ViewChain.withActivity(this.getActivity(), R.id.liveCamMenuContainer, R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer);
                }

                if(this.camera instanceof CameraCtrl) {
                    CameraCtrl cameraCtrl = (CameraCtrl)this.camera;
                    if(!ExclusiveModeUnit.isActive()) {
                        viewChain = ViewChain.fromIterable(IterableConcat.concat(viewChain, cameraCtrl.getExtraViews()));
                    }

                    // Example: index 2, not exclusive, not preview-only → visible; index 0 or
                    // exclusive mode → invisible. Outside exclusive mode the controller's extra
                    // views also join the chain above.
                    cameraCtrl.getExtraButton().setVisibility(!ExclusiveModeUnit.isActive() && !this.camera.isPreviewOnly() && skuIndex != 0?View.VISIBLE:View.INVISIBLE);
                }

                viewChain.setVisibility(skuIndex != 0?View.VISIBLE:View.INVISIBLE);
            } else {
                ViewChain.withActivity(this.getActivity(), R.id.cameraMediaButtonContainer).setVisibility(View.INVISIBLE);
            }

            this.camera.onVisibilityChanged(skuUnit, skuIndex);
        }
    }

    /**
     * Binds the panel unit to the argument's sku guid and the item selected in this panel's
     * skuUnit (pattern for pattern modes, palette otherwise), shows the info, and gives the same
     * item guid to the button controller.
     */
    protected void updateSkuInfo(SkuUnit skuUnit) {
        String skuItemGuid;
        if(SkuTemplateUtils.isPatternType(this.getBeautyMode())) {
            skuItemGuid = this.skuUnit.getSelectedPattern().getGuid();
        } else {
            skuItemGuid = this.skuUnit.getSelectedPalette().getGuid();
        }

        this.panelUnit.bindSku(skuUnit.getSkuMetadata().getSkuGuid(), skuItemGuid);
        this.panelUnit.showItemInfo();
        this.buttonController.setSkuItemGuid(skuItemGuid);
    }

    protected void hideSkuInfo() {
        this.panelUnit.hideItemInfo();
    }

    /**
     * Selects the palette found by indexOfPalette, or clears selection for -1, and scrolls there;
     * -1 is passed to the scroll helper unchanged. A viewer in a meeting scrolls only once the
     * grid has been laid out.
     */
    final void initPaletteActivatedPosition() {
        DebugTrace.TraceSection trace = DebugTrace.begin("CameraBasePanel", "initPaletteActivatedPosition");
        int position = this.indexOfPalette();
        if(position > -1) {
            this.getPaletteAdapter().selectSingle(position);
        } else {
            this.getPaletteAdapter().clearSelection();
        }

        if(this.hasMeetingInfo && this.buttonController.isViewerMode()) {
            RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(this.getColorGridView(), position);
        } else {
            RecyclerViewScrollUtils.scrollToPosition(this.getColorGridView(), position);
        }

        trace.close();
    }

    final void initPatternActivatedPosition() {
        DebugTrace.TraceSection trace = DebugTrace.begin("CameraBasePanel", "initPatternActivatedPosition");
        int position = this.indexOfPattern();
        if(position > -1) {
            this.getPatternAdapter().selectSingle(position);
        } else {
            this.getPatternAdapter().clearSelection();
        }

        RecyclerViewScrollUtils.scrollToPosition(this.getPatternRecyclerView(), position);
        trace.close();
    }

    /**
     * Under the teaching rule the BA palette guid decides: empty gives the position of the NONE
     * palette, otherwise the adapter's index of that sku. Without the rule it is the sku unit's
     * selected palette. -1 means the item is not in the adapter.
     */
    protected int indexOfPalette() {
        CameraPaletteAdapter adapter = this.getPaletteAdapter();
        if(this.useTeachingModeBaDefaultItemRule()) {
            DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            String paletteGuid = BaItemSettings.getInstance().getPaletteGuid(this.getBeautyMode());
            if(TextUtils.isEmpty(paletteGuid)) {
                return adapter.positionOfPalette(SkuUnit2.Palette.NONE);
            }
            int position = adapter.indexOfSku(paletteGuid);
            section.close();
            return position;
        }

        DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "indexOf");
        int position = adapter.positionOfPalette(this.skuUnit.getSelectedPalette());
        section.close();
        return position;
    }

    /**
     * Same rule as indexOfPalette applied to patterns, with Pattern2.NONE standing for an empty BA
     * pattern guid.
     */
    int indexOfPattern() {
        CameraPatternAdapter adapter = this.getPatternAdapter();
        int position;
        if(this.useTeachingModeBaDefaultItemRule()) {
            DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            String patternGuid = BaItemSettings.getInstance().getPatternGuid(this.getBeautyMode());
            position = TextUtils.isEmpty(patternGuid)?adapter.positionOf((SkuUnit2.ItemHolder)SkuUnit2.Pattern2.NONE):adapter.indexOfSku(patternGuid);
            section.close();
        } else {
            DebugTrace.TraceSection section = DebugTrace.begin("CameraBasePanel", "indexOf");
            position = adapter.positionOf((SkuUnit2.ItemHolder)this.skuUnit.getSelectedPattern());
            section.close();
        }

        return position;
    }

    /**
     * Requires buttonController. Both teaching mode and enabled BA settings for this mode are
     * needed.
     */
    protected final boolean useTeachingModeBaDefaultItemRule() {
        return this.buttonController.isVisible() && BaItemSettings.getInstance().isEnabled(this.getBeautyMode());
    }

    /**
     * Runs createApplyConfiguration on the camera controller's executor, then flattens the nested
     * future; validateConfiguration waits on the inner future and turns a null future or an
     * invalid configuration into an IllegalArgumentException.
     */
    private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfigurationAsync() {
        ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectConfiguration>> task = ListenableFutureTask.create(this::createApplyConfiguration);
        MakeupCameraController.executor.execute(task);
        return Futures.transformAsync(task, (cookActionFuture) -> {
            return validateConfiguration(cookActionFuture);
        }, CallingThread.ANY);
    }

    private static ListenableFuture<ApplyEffectCtrl.EffectConfiguration> validateConfiguration(ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future) throws Exception {
        if(future != null && future.get().isValid()) {
            return future;
        } else {
            throw new IllegalArgumentException("Configuration is invalid!");
        }
    }

    void runOnApplyExecutor(ListenableFuture<ApplyEffectCtrl.EffectConfiguration> cookActionFuture) {
        ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectConfiguration>> task = ListenableFutureTask.create(() -> {
            return cookActionFuture;
        });
        MakeupCameraController.executor.execute(task);
    }

    /** A connected consultation waits on the apply (as in applyAsync). */
    final void trackFuture(ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future) {
        if(this.doServerMsg.isConnected()) {
            this.doServerMsg.setPendingApply(future);
        }
    }

    /**
     * Clears the button controller's item guid first, then applies this mode; retry-for-bad-result
     * is on while the controller is controlling.
     */
    final ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyCurrentEffect() {
        this.buttonController.setSkuItemGuid("");
        return applyEffect(this.camera, this.getBeautyMode(), this.buttonController.isControlling());
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEffect(BaseCameraCtrl context, BeautyMode beautyMode) {
        return applyEffect(context, beautyMode, false);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEffect(BaseCameraCtrl context, BeautyMode beautyMode, boolean isRetryForBadResult) {
        ApplyEffectCtrl.EffectConfiguration configuration = context.getCameraConfig().getEffectCtrl().newConfigurationBuilder().setBeautyMode(beautyMode).setRetryForBadResult(isRetryForBadResult).build();
        return context.getCameraConfig().getEffectCtrl().apply(configuration);
    }

    /**
     * Refreshes sku info, builds and validates the configuration off the UI thread, and starts the
     * sku panel mode on success; failures are only logged. A connected consultation gets the same
     * future as its pending apply.
     */
    protected final void applyAsync() {
        this.updateSkuInfo(this.skuUnit);
        ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = this.createApplyConfigurationAsync();
        ChainableFuture.wrap(future).addCallback(new DefaultFutureCallback() {
            @Override
            public void onSuccess(Object result) {
                this.handleSuccess((ApplyEffectCtrl.EffectConfiguration) result);
            }

            public void handleSuccess(ApplyEffectCtrl.EffectConfiguration result) {
                CameraBasePanel.this.getSkuPanelMode().onStart();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("CameraBasePanel", "applyAsync#onFailure", t);
            }
        });
        if(this.doServerMsg.isConnected()) {
            this.doServerMsg.setPendingApply(future);
        }

    }

    /**
     * Only while controlling: sends one CONTROL try-sku message for this feature type with the
     * current sku. The item guid is the sub item for palette modes and the pattern for pattern
     * modes; an empty sub palette is sent as "". Returns whether a message was sent.
     */
    protected final boolean sendControlMessage(String patternGuid, String skuSubItemGuid, String subPaletteGuid) {
        if(!this.buttonController.isControlling()) {
            return false;
        } else {
            InfoMessage.MakeupItem makeupItem = new InfoMessage.MakeupItem();
            makeupItem.patternGuid = patternGuid;
            makeupItem.type = this.getBeautyMode().getFeatureType().toString();
            makeupItem.subtype = this.skuUnit.getSkuMetadata().getSubType();
            makeupItem.skuGuid = this.skuUnit.getSkuMetadata().getSkuGuid();
            makeupItem.skuItemGuid = !SkuTemplateUtils.isPatternType(this.getBeautyMode()) ? skuSubItemGuid : patternGuid;
            makeupItem.subPalette = StringUtils2.isEmpty(subPaletteGuid)?"":subPaletteGuid;
            BaseMessage message = MessageHelper.newTrySkuMessage(MessageHelper.Action.CONTROL, makeupItem.type, Collections.singletonList(makeupItem));
            this.doServerMsg.send(message);
            return true;
        }
    }

    /**
     * Searches only the panel's own view, so it needs onCreateView to have run; activity-level
     * views are reached through ViewChain.withActivity instead.
     */
    public final <V extends View> V findViewById(int viewId) {
        return this.panelView.findViewById(viewId);
    }

    protected void trackTryout(final YMK1To1TryoutEvent.Operation ymk1To1Operation) {
        // A meeting TRYOUT is skipped when button visibility and viewer mode disagree, e.g.
        // visible and not viewer, or hidden and viewer; when both are true or both false it is
        // sent. Other operations are always sent.
        if(this.hasMeetingInfo && YMK1To1TryoutEvent.Operation.TRYOUT == ymk1To1Operation && (this.buttonController.isVisible() && !this.buttonController.isViewerMode() || !this.buttonController.isVisible() && this.buttonController.isViewerMode())) {
            return;
        }
        // The callable builds and sends the event on the analytics scheduler; its return value is
        // ignored.
        io.reactivex.Single.fromCallable(new Callable<YMKTryoutEvent>() {
            @Override
            public YMKTryoutEvent call() throws Exception {
                return createTryoutEvent(ymk1To1Operation);
            }
        }).subscribeOn(CLFlurryAgentHelper.scheduler).subscribe(RxConsumers.ignore());
    }

    private YMKTryoutEvent createTryoutEvent(YMK1To1TryoutEvent.Operation ymk1To1Operation) throws Exception {
        YMKTryoutEvent event = EventHelper.createTryoutEvent(this.getBeautyMode().getEventFeature(), this.getTryoutPage(), this.buttonController, ymk1To1Operation);
        YMKApplyBaseEvent.applyFeature(this.getBeautyMode().getEventFeature(), this.getDataEditCenter(), event);
        event.prepare().send();
        return event;
    }

    /**
     * Reports sku panel events: tryout start and stop go to trackTryout and the sku unit, and
     * during a meeting purchase, free sample and more-info reports become 1-to-1 events instead of
     * the default reports.
     */
    public class SkuPanelListener extends SkuPanel.SkuEventReporter {
        @Override
        public void onStart() {
            CameraBasePanel.this.trackTryout(YMK1To1TryoutEvent.Operation.TRYOUT);
        }

        @Override
        public void onStop() {
            // Guarded because stop can arrive after teardown or before the first init.
            if(CameraBasePanel.this.isPanelAlive() && CameraBasePanel.this.skuUnit != null) {
                CameraBasePanel.this.skuUnit.notifyTryoutStop();
            }
        }

        @Override
        public void reportPurchase(SkuUnit2.ItemHolder<?> item, YMKFeatures.EventFeature eventFeature) {
            if(CameraBasePanel.this.hasMeetingInfo) {
                this.trackEvent(YMK1To1TryoutEvent.Operation.SHOP_NOW);
            } else {
                super.reportPurchase(item, eventFeature);
            }

        }

        @Override
        public void reportFreeSample(SkuUnit2.ItemHolder<?> item, YMKFeatures.EventFeature eventFeature) {
            if(CameraBasePanel.this.hasMeetingInfo) {
                this.trackEvent(YMK1To1TryoutEvent.Operation.FREE_GIFT);
            } else {
                super.reportFreeSample(item, eventFeature);
            }

        }

        @Override
        public void reportMoreInfo(SkuUnit2.ItemHolder<?> item, YMKFeatures.EventFeature eventFeature) {
            if(CameraBasePanel.this.hasMeetingInfo) {
                this.trackEvent(YMK1To1TryoutEvent.Operation.MORE_INFO);
            } else {
                super.reportMoreInfo(item, eventFeature);
            }

        }

        private void trackEvent(final YMK1To1TryoutEvent.Operation ymk1To1Operation) {
            io.reactivex.Single.fromCallable(new Callable<YMKTryoutEvent>() {
                @Override
                public YMKTryoutEvent call() throws Exception {
                    return createEvent(ymk1To1Operation);
                }
            }).subscribeOn(CLFlurryAgentHelper.scheduler).subscribe(RxConsumers.ignore());
        }

        private YMKTryoutEvent createEvent(YMK1To1TryoutEvent.Operation ymk1To1Operation) throws Exception {
            YMKTryoutEvent event = new YMK1To1TryoutEvent(CameraBasePanel.this.getBeautyMode().getEventFeature(), CameraBasePanel.this.buttonController, ymk1To1Operation);
            YMKApplyBaseEvent.applyFeature(CameraBasePanel.this.getBeautyMode().getEventFeature(), CameraBasePanel.this.getDataEditCenter(), event);
            event.prepare().send();
            return event;
        }
    }

    /**
     * Subclasses may override; trackTryout stamps its events with this page.
     */
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    private boolean isPanelAlive() {
        return HangupFilters.allOf(HangupFilters.forActivity(this.getActivity()), HangupFilters.forFragment(this)).pass();
    }

    /**
     * Rebuilds the panel from the deeplink URL once its skus are local: needToApplyFromIntent and
     * template come from the URL, the busy session closes when init ends, and initPanelAnimation
     * runs under filter whatever init emitted. Posted to the UI thread and dropped if the fragment
     * is gone.
     */
    private void afterSkuReady(final HangupFilters.HangupFilter filter, final SkuTemplateUtils.SkuTryItUrl url) {
        Log.i("CameraBasePanel", "afterSkuReady, HangUp.filter(this).pass(): " + HangupFilters.forFragment(this).pass() + ", this: " + this);
        Globals.runOnUiThread(HangupFilters.wrapRunnable(HangupFilters.forFragment(this), new Runnable() {
            @Override
            public void run() {
                boolean needToApply = CameraBasePanel.needToApplyFromIntent(url);
                MakeupTemplate template = MakeupTemplate.fromSkuTryIt(url);
                CameraBasePanel.this.init(needToApply, template).doFinally(() -> {
                    CameraBasePanel.this.busyHolder.busySession.close();
                }).subscribe((io.reactivex.functions.Consumer<Boolean>) isSkuReady -> {
                    CameraBasePanel.this.initPanelAnimation(CameraBasePanel.this.panelView, filter);
                }, (io.reactivex.functions.Consumer<Throwable>) error -> {
                    Log.e("CameraBasePanel", "afterSkuReady", error);
                });
            }
        }));
    }

    /**
     * Reports a failed deeplink sku and falls back to BA settings. Template out-of-date,
     * unsupported or not-found errors show a dialog with SkuDownloader's message; other errors
     * only a debug toast in debuggable builds. init then runs with needToApplyFromIntent false,
     * the busy session closes, and the panel animates in if no unit exists yet.
     */
    private void afterSkuFailed(final Throwable e) {
        Log.i("CameraBasePanel", "afterSkuFailed");
        Globals.runOnUiThread(HangupFilters.wrapRunnable(HangupFilters.forActivity(this.getActivity()), new Runnable() {
            @Override
            public void run() {
                if(!(e instanceof YMKNetworkAPI.TemplateOutOfDateException) && !(e instanceof YMKNetworkAPI.TemplateNotSupportException) && !(e instanceof YMKNetworkAPI.TemplateNotFoundException)) {
                    if(PfCommon.isDebuggable() && HangupFilters.isActivityAlive(CameraBasePanel.this.getActivity()) && CameraBasePanel.this.getActivity() instanceof BaseFragmentActivity) {
                        Toasts.showDebug("download sku failed");
                    }
                } else if(HangupFilters.isActivityAlive(CameraBasePanel.this.getActivity())) {
                    (new AlertDialog.Builder(CameraBasePanel.this.getActivity())).setMessageRes(SkuDownloader.getErrorMessageRes(e)).setPositiveButton(R.string.dialog_Ok, null).show();
                }

                CameraBasePanel.this.init(false, MakeupTemplate.from(BaItemSettings.getInstance(), CameraBasePanel.this.getBeautyMode(), CameraBasePanel.this.getItemSubType())).doFinally(() -> {
                    CameraBasePanel.this.busyHolder.busySession.close();
                }).subscribe((io.reactivex.functions.Consumer<Boolean>) isSkuReady -> {
                    CameraBasePanel.this.initPanelAnimation(CameraBasePanel.this.panelView, CameraBasePanel.this.panelReadyFilter);
                }, (io.reactivex.functions.Consumer<Throwable>) error -> {
                    Log.e("CameraBasePanel", "afterSkuFailed", error);
                });
            }
        }));
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return this.hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    public View getExtraView() {
        return null;
    }

    /**
     * No root view for LiveBaseFragment's fade-in: the panel runs its own enter animation
     * (PanelAnimationUnit, initPanelAnimation).
     */
    @Override
    public View getRootView() {
        return null;
    }

    /**
     * The feature type names the panel in consultation messages, as in sendControlMessage.
     */
    @Override
    public String getLiveTag() {
        return this.getBeautyMode().getFeatureType().toString();
    }

    /**
     * Null here, so createSkuUnitBuilder sets no subtype and MakeupTemplate.from receives null.
     */
    public ItemSubType getItemSubType() {
        return null;
    }

    protected int getLayoutResId() {
        return R.layout.panel_live_cam_base_multi_brand;
    }

    private static final class BusyHolder {
        final BusySession.SessionHolder busySession;

        private BusyHolder() {
            this.busySession = new BusySession.SessionHolder();
        }
    }

    /**
     * Parses one intent for one beauty mode at construction and acts on it in handleIntent.
     * consumeDeeplink strips SkuType and APPLY_NONE from that intent, after which a new handler
     * over the same intent parses as invalid.
     */
    final class IntentHandler {
        private final Intent intent;
        private final BeautyMode mode;
        private final CameraBasePanel.IntentStatus intentStatus;

        private IntentHandler(Intent intent, BeautyMode mode) {
            this.intent = intent;
            this.mode = mode;
            this.intentStatus = parseIntentStatus(intent, mode);
        }

        private boolean hasSkuToDownload() {
            return this.intentStatus.isValid && !this.intentStatus.directApply;
        }

        boolean isDirectApply() {
            return this.intentStatus.isValid && this.intentStatus.directApply;
        }

        /**
         * Returns false for an invalid or direct-apply link and true once a load has started,
         * which makes initSkuUnit skip sku UI init. Direct apply enables BA settings and writes
         * palette and pattern. Otherwise the mode's BA settings are cleared, a try-it URL is
         * built, BA settings are enabled if the URL needs applying, and a cancellable busy
         * indicator goes up before the skus are loaded.
         */
        private boolean handleIntent() {
            Log.i("CameraBasePanel", "[handleIntent] skuIntentStatus.isValid: " + this.intentStatus.isValid);
            // The deeplink is consumed here unless the sku download callback takes care of it
            boolean consumeLater = false;
            try {
                if(!this.intentStatus.isValid) {
                    return false;
                }

                if(this.intentStatus.directApply) {
                    // the link's palette and pattern are in force for the panel's template (as a new intent's are)
                    BaItemSettings.getInstance().enable(this.mode);
                    CameraBasePanel.this.applyTemplateIntent(this.intentStatus.paletteGuid, this.intentStatus.patternGuid, this.intentStatus.skuItemGuid);
                    return false;
                }

                BaItemSettings.getInstance().clear(this.mode);
                final SkuTemplateUtils.SkuTryItUrl url;
                if(CollectionUtils.isEmpty(this.intentStatus.skuSetGuids)) {
                    // Single-sku links put the sku into live makeup data up front, from whatever
                    // metadata SkuManager holds at this point.
                    LiveMakeupDataBuilder.putSku(CameraBasePanel.this.getBeautyMode(), SkuManager.getInstance().getMetadata(this.intentStatus.skuGuid));
                    url = new SkuTemplateUtils.SkuTryItUrl(this.intentStatus.skuType, this.intentStatus.skuGuid, this.intentStatus.paletteGuid, this.intentStatus.patternGuid, this.intentStatus.applyNone, this.intentStatus.subPalettes);
                } else {
                    url = new SkuTemplateUtils.SkuTryItUrl(this.intentStatus.skuType, this.intentStatus.skuSetGuids, this.intentStatus.focusSkuSetGuid);
                }

                if(CameraBasePanel.needToApplyFromIntent(url)) {
                    BaItemSettings.getInstance().enable(CameraBasePanel.this.getBeautyMode());
                }

                CameraBasePanel.this.showBusyIndicatorForDownload();
                // Sku sets always download, since fetchSkuGuids must fetch their contents; a
                // single sku downloads only when SkuManager does not have it available.
                if(CollectionUtils.isEmpty(this.intentStatus.skuSetGuids) && SkuManager.getInstance().isSkuAvailable(url.skuGuid, false)) {
                    CameraBasePanel.this.initLocalSkuOnce().subscribe(RxSchedulers.subscriber(() -> this.afterLocalSkuReady(url)));
                } else {
                    consumeLater = true;
                    FutureUtils.attach(CameraBasePanel.this.startDownloadSku(url), new FutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            this.handleDownloaded((SkuMetadata) result);
                        }

                        public void handleDownloaded(SkuMetadata skuMetadata) {
                            ItemSubType itemSubType = ItemSubType.findByQueryKey(CameraBasePanel.this.getBeautyMode(), skuMetadata.getSubType());
                            // A face-contour sku whose subtype differs from this panel's closes
                            // the busy session, stores the sku for its subtype and switches the
                            // camera to that subtype's panel instead of rebuilding this one.
                            if(CameraBasePanel.this.getBeautyMode() == BeautyMode.FACE_CONTOUR && CameraBasePanel.this.getItemSubType() != itemSubType) {
                                CameraBasePanel.this.busyHolder.busySession.close();
                                LiveMakeupDataBuilder.putSkuForSubType(CameraBasePanel.this.getBeautyMode(), SkuManager.getInstance().getMetadata(url.skuGuid), itemSubType);
                                ((CameraCtrl)CameraBasePanel.this.camera).switchPanel(CameraBasePanel.this.getBeautyMode(), url.skuGuid, null);
                            } else {
                                CameraBasePanel.this.afterSkuReady(HangupFilters.HangupFilter.ALWAYS_PASS, url);
                                IntentHandler.this.consumeDeeplink();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // Failure only consumes the link here; startDownloadSku's error path
                            // has already called afterSkuFailed.
                            Log.i("CameraBasePanel", "startDownloadSku", t);
                            IntentHandler.this.consumeDeeplink();
                        }
                    });
                }

                return true;
            } finally {
                if(!consumeLater) {
                    this.consumeDeeplink();
                }
            }
        }

        private void afterLocalSkuReady(SkuTemplateUtils.SkuTryItUrl url) throws Exception {
            CameraBasePanel.this.afterSkuReady(CameraBasePanel.this.panelReadyFilter, url);
        }

        private void consumeDeeplink() {
            Log.i("CameraBasePanel", "consumeDeeplink");
            this.intent.removeExtra("SkuType");
            this.intent.removeExtra("APPLY_NONE");
        }

        /**
         * Valid only when SkuType is non-empty and maps to this panel's mode. A non-empty
         * SkuSetGuids list wins and carries type, sets and focus. A perfect-style sku guid applies
         * directly as given. For other skus the item and sub item guids become a path for pattern
         * modes or a name for palette modes, replacing the intent's PatternGuid or PaletteGuid;
         * valid if sku guid, palette or pattern is non-empty.
         */
        private CameraBasePanel.IntentStatus parseIntentStatus(Intent intent, BeautyMode mode) {
            Bundle bundle = intent.getExtras();
            BeautyMode intentMode = bundle != null?BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType")):BeautyMode.UNDEFINED;
            if(bundle != null && !TextUtils.isEmpty(bundle.getString("SkuType", "")) && intentMode == mode) {
                String skuType = bundle.getString("SkuType", "");
                String paletteGuid = bundle.getString("PaletteGuid", "");
                String patternGuid = bundle.getString("PatternGuid", "");
                // When SkuGuid is absent a fixed default is used, and that default then goes
                // through the perfect-style check below.
                String skuGuid = bundle.getString("SkuGuid", "Perfect");
                String skuItemGuid = bundle.getString("SkuItemGuid", "");
                String skuSubItemGuid = bundle.getString("SkuSubitemGuid", "");
                boolean applyNone = bundle.getBoolean("APPLY_NONE", false);
                String subPalette = bundle.getString("subPalette", "");
                // Comma split: "a,b" gives [a, b]; an absent or empty extra gives a one-element
                // list holding "".
                List<String> subPalettes = Arrays.asList(subPalette.split(","));
                ArrayList<String> skuSetIds = bundle.getStringArrayList("SkuSetGuids");
                String focusSkuId = bundle.getString("focusSkuSetGuid", "");
                Log.i("CameraBasePanel", "[checkIntentSku] skuType: " + skuType + ", paletteGuid: " + paletteGuid + ", patternGuid: " + patternGuid + ", skuGuid: " + skuGuid + ", skuItemGuid: " + skuItemGuid + ", skuSubItemGuid: " + skuSubItemGuid + ", applyNone: " + applyNone + ", subPalette: " + subPalette + ", skuSetIds: " + skuSetIds + ", focusSkuSetId: " + focusSkuId);
                if(!CollectionUtils.isEmpty(skuSetIds)) {
                    return (new CameraBasePanel.IntentStatus.Builder()).skuType(skuType).skuSetGuids(skuSetIds).focusSkuSetGuid(focusSkuId).valid().build();
                } else {
                    CameraBasePanel.IntentStatus.Builder statusBuilder = (new CameraBasePanel.IntentStatus.Builder()).skuType(skuType).skuGuid(skuGuid).skuItemGuid(skuItemGuid).skuSubItemGuid(skuSubItemGuid).paletteGuid(paletteGuid).patternGuid(patternGuid).applyNone(applyNone).subPalettes(subPalettes);
                    if(SkuManager2.isPerfectStyle(skuGuid)) {
                        return statusBuilder.valid().directApply().build();
                    } else {
                        if(SkuTemplateUtils.isPatternType(mode)) {
                            patternGuid = SkuTemplateUtils.getPath(skuType, skuItemGuid, skuSubItemGuid);
                            statusBuilder.patternGuid(patternGuid);
                        } else {
                            paletteGuid = SkuTemplateUtils.getName(skuType, skuItemGuid, skuSubItemGuid);
                            statusBuilder.paletteGuid(paletteGuid);
                        }

                        return !TextUtils.isEmpty(skuGuid) || !TextUtils.isEmpty(paletteGuid) || !TextUtils.isEmpty(patternGuid)?statusBuilder.valid().build():(new CameraBasePanel.IntentStatus.Builder()).build();
                    }
                }
            } else {
                // Empty builder: isValid false and every string and list null.
                return (new CameraBasePanel.IntentStatus.Builder()).build();
            }
        }
    }

    /**
     * Immutable result of parseIntentStatus. Only fields the builder set are non-null, and an
     * invalid status has all strings and lists null, so hasSkuToDownload, isDirectApply and
     * handleIntent check isValid first.
     */
    private static final class IntentStatus {
        private final boolean isValid;
        private final boolean directApply;
        private final String skuType;
        private final String paletteGuid;
        private final String patternGuid;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuSubItemGuid;
        private final boolean applyNone;
        private final List<String> subPalettes;
        private final List<String> skuSetGuids;
        private final String focusSkuSetGuid;

        private IntentStatus(CameraBasePanel.IntentStatus.Builder builder) {
            this.isValid = builder.isValid;
            this.directApply = builder.directApply;
            this.skuType = builder.skuType;
            this.paletteGuid = builder.paletteGuid;
            this.patternGuid = builder.patternGuid;
            this.skuGuid = builder.skuGuid;
            this.skuItemGuid = builder.skuItemGuid;
            this.skuSubItemGuid = builder.skuSubItemGuid;
            this.applyNone = builder.applyNone;
            this.subPalettes = builder.subPalettes;
            this.skuSetGuids = builder.skuSetGuids;
            this.focusSkuSetGuid = builder.focusSkuSetGuid;
        }

        /**
         * Flags can only be turned on (valid, directApply); fields left unset stay null or false
         * in the built status.
         */
        private static final class Builder {
            private boolean isValid;
            private boolean directApply;
            private String skuType;
            private String paletteGuid;
            private String patternGuid;
            private String skuGuid;
            private String skuItemGuid;
            private String skuSubItemGuid;
            private String focusSkuSetGuid;
            private boolean applyNone;
            private List<String> subPalettes;
            private List<String> skuSetGuids;

            private Builder() {
            }

            private CameraBasePanel.IntentStatus.Builder valid() {
                this.isValid = true;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder directApply() {
                this.directApply = true;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder skuType(String skuType) {
                this.skuType = skuType;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder skuGuid(String skuGuid) {
                this.skuGuid = skuGuid;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder skuItemGuid(String skuItemGuid) {
                this.skuItemGuid = skuItemGuid;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder skuSubItemGuid(String skuSubItemGuid) {
                this.skuSubItemGuid = skuSubItemGuid;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder paletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder patternGuid(String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder applyNone(boolean applyNone) {
                this.applyNone = applyNone;
                return this;
            }

            private CameraBasePanel.IntentStatus.Builder subPalettes(List<String> subPalettes) {
                this.subPalettes = subPalettes;
                return this;
            }

            public CameraBasePanel.IntentStatus.Builder skuSetGuids(List<String> skuSetGuids) {
                this.skuSetGuids = skuSetGuids;
                return this;
            }

            public CameraBasePanel.IntentStatus.Builder focusSkuSetGuid(String focusSkuSetGuid) {
                this.focusSkuSetGuid = focusSkuSetGuid;
                return this;
            }

            private CameraBasePanel.IntentStatus build() {
                return new CameraBasePanel.IntentStatus(this);
            }
        }
    }
}
