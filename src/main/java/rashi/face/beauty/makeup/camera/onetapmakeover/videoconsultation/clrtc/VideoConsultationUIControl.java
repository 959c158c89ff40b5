/*
 * Runs one side of a one-to-one video consultation: it drives the call through a chain of meeting
 * states, shows the ringing, busy and in-call screens, and ends the consult by routing to the
 * right next screen. A caller goes CallerIdleState, CreatedState, JoinedState; a callee goes
 * CalleeIdleState, RingingState and then JoinedState, or through TransferCallState first when
 * confirming the join yields no message download info. The RTC callbacks onRtcReady,
 * onStreamingReady and onRtcError feed the readiness subjects and the current state, and
 * startConsult waits for streaming, the other side's info and a joined state before it shows the
 * live UI. The current state lives in joinState and is replaced only through setState, which
 * disposes any state that arrives after the consult ended. Teaching-mode messages, swapping the
 * camera preview between full size and the picture-in-picture, media toggles and analytics events
 * all read the shared flags joined, ended and previewStatus.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torletro.beautycircle.controller.fragment.AdvisorsFragment;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkNotify;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.torletro.clrtc.PFRTCHandler;
import com.torletro.clrtc.CallbackDispatcher;
import com.torletro.clrtc.rtc.RTCAudioManager;
import com.torletro.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.android.ActivityTracker;
import com.pf.common.concurrent.ThreadAsserts;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraController;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallingBusyPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallingEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneDuringTheCallEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneProductList;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneRingWaitPopupEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ConsultMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.IntentExtras;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.BAChatMenuActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.CallingHistoryActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.DummyImageViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationUserActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs.CallEndDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs.DialogCallback;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs.PhoneCallPanelDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.MakeupStateMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WebViewerExActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LivePanelTypes;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

import android.util.Size;
import ui.dialogs.AlertDialog;

/**
 * Implements PFRTCHandler.Callback, so the RTC layer reports readiness, streaming, errors, video
 * size and quality data to the callback methods near the end of the class. The meeting states are
 * inner classes that use this object's fields directly, and onDestroy releases the listeners,
 * audio and views set up in the constructor.
 */
public class VideoConsultationUIControl extends BaseConsultUIControl implements PFRTCHandler.Callback {
    private static final String TAG = "VideoConsultationUIControl";

    /**
     * Codes for the handler messages the meeting states post to themselves and act on in
     * onMessage; the polling codes repeat by reposting, while the answer and transfer codes are
     * posted once per trigger.
     */
    private static final int MSG_WAITING_POLLING_TASK = 0;
    private static final int MSG_RINGING_POLLING_TASK = 1;
    private static final int MSG_POLLING_TASK = 2;
    private static final int MSG_CALLEE_TRANSFER_CALL_TASK = 3;
    private static final int MSG_REJOIN_TASK = 5;
    private static final int MSG_ANSWER_TASK = 6;
    private static final int MSG_HEARTBEAT = 7;

    /**
     * Marker for no pending rejoin, compared by identity in onRtcError and
     * JoinedState.schedulePoll; a successful rejoin or a finished call transfer puts it back. Its
     * media flags are both off and its action only returns FALSE.
     */
    private static final RejoinSettings idleRejoinSettings = new RejoinSettings(false, false, () -> Boolean.FALSE);

    /**
     * Both flags are volatile because network callbacks and Rx chains read them off the main
     * thread. joined turns true at the end of onReadyForConsult; ended turns true at the start of
     * leaveConsult and is never reset, so later states are disposed by setState.
     */
    private volatile boolean joined;
    private volatile boolean ended;
    /**
     * Dialog shown to the user when the other side enters teaching mode; null when none is
     * showing, cleared by its own dismiss listener or by dismissTeachingModeDialog.
     */
    private AlertDialog teachingModeDialog;
    /**
     * The other participant as returned by getCallInfo; null until the first JoinedState fetch
     * succeeds, and read by every event builder that takes the other side's user id.
     */
    private DoNetworkCall.CallInfoParticipant otherSideInfo;
    /**
     * Last status of the other participant from polling, reused whenever the indicators are
     * redrawn after a local camera or microphone change.
     */
    private DoNetworkCall.CallStatusParticipant otherSideStatus;
    /**
     * A media update deferred while paused: set by deferMediaUpdate, then sent and cleared by
     * applyPendingMedia in onResume.
     */
    private boolean hasPendingMedia;
    private PendingMedia pendingMedia;
    private AlertDialog errorDialog;
    /**
     * Set when caller-side polling first sees zero available advisors, or when createCall fails
     * with code 814 on a brand call; it moves the waiting deadline and selects the busy form of
     * the ring panel.
     */
    private boolean allBaBusy;
    /**
     * True when neither side's camera sends video, as computed in updateMediaIndicators; it hides
     * the other side's name and shows the cameras-off notice.
     */
    private boolean bothCamerasOff;
    /**
     * Set by onSkuChanged; moves the picture-in-picture to the end side and hides the live views
     * and the hang-up button.
     */
    private boolean isMultiProduct;
    /**
     * Caller waiting timer from showCallerRingPanel; disposed once the other side is ready, on
     * hang-up, on blacklisting, and for brand calls when all advisors are busy.
     */
    private Disposable waitingTimerDisposable;
    /**
     * Null until leaveConsult first gets past the lifecycle gate; once set, every later
     * leaveConsult stops after its shared cleanup, so the exit routing runs once.
     */
    private Integer leaveReason;
    /**
     * Whether the hang-up confirmation popup was ever shown; reported in every calling event.
     */
    private boolean ringWaitPopupShown;
    /**
     * Subscription of the zip in startConsult; leaveConsult disposes it so a readiness that
     * arrives after leaving cannot complete the join.
     */
    private volatile Disposable readyForConsultDisposable;
    /**
     * Set by the ring panel's accept button; RingingState notices it the next time it reschedules
     * its poll and then posts MSG_ANSWER_TASK.
     */
    private volatile boolean answerRequested;
    /**
     * Becomes true the first time teaching mode is entered during this call and stays true;
     * reported with the end-of-call event.
     */
    private boolean teachingModeUsed;
    /**
     * Default brand details from onBrandInfo, kept only when that brand is active; switchToOtherBa
     * reads its name and avatar.
     */
    private DoNetworkBrand.BrandResult brandResult;
    /**
     * Current ring or busy panel. It starts as PhoneCallPanelDialog.EMPTY and dismissCallPanel
     * resets it to that, so calls on it never need a null check; progress strings are handed to it
     * through onFailure.
     */
    private DialogCallback callPanel = PhoneCallPanelDialog.EMPTY;
    /**
     * System.nanoTime when the caller ring panel appeared; every waiting time in the calling
     * events is now minus this, converted to milliseconds.
     */
    private final AtomicLong callStartNanos = new AtomicLong(0L);
    /**
     * End reason passed to state disposal and to leaveCall; leaveConsult overwrites it with the
     * reason of the first accepted leave.
     */
    private String endReason = "AppClose";
    /**
     * Current meeting state, read through getState and written only through setState under the
     * same lock. It is MeetingStates.initialState until startConsult runs, and onRtcReady uses
     * that identity to decide whether to start.
     */
    private volatile MeetingStates.State joinState = MeetingStates.initialState;
    /**
     * Reason reported when the caller abandons: USER_ABANDON until the waiting timer reaches tick
     * 4, USER_MISSED from then on.
     */
    private YMKOneToOneCallingEvent.FailReason failReason = YMKOneToOneCallingEvent.FailReason.USER_ABANDON;
    /**
     * True until the waiting timer passes tick 15; while true, the caller's hang-up asks for
     * confirmation first.
     */
    private boolean waitingRing = true;
    /**
     * Readiness signals. As PublishSubjects they replay nothing, so a subscriber sees only
     * emissions made after it subscribes. streamingReadySubject is shared by the startConsult zip,
     * CreatedState and the rejoin and transfer chains; stateSubject receives each JoinedState from
     * its constructor.
     */
    private final PublishSubject<Boolean> streamingReadySubject = PublishSubject.create();
    private final PublishSubject<DoNetworkCall.CallInfoParticipant> otherSideInfoSubject = PublishSubject.create();
    private final PublishSubject<MeetingStates.BaseState> stateSubject = PublishSubject.create();
    /**
     * Rejoin plan installed by onRtcError on error -20; while it is not idleRejoinSettings,
     * JoinedState schedules rejoin tasks instead of polls.
     */
    private volatile RejoinSettings rejoinSettings = VideoConsultationUIControl.idleRejoinSettings;
    /**
     * Camera preview size filled on an io thread by queryPreviewSize in startConsult; it stays (0,
     * 0) if that query fails, and is passed to filterLocalCapabilities for createCall and
     * preJoinCall.
     */
    private final Point previewSize = new Point(0, 0);
    /**
     * Makeup features this side offers, sent as the feature list of callExInfo.
     */
    private final List<String> allMakeupCategories = Arrays.asList("eye_shadow", "eye_lash", "eye_line", "eye_brow",
            "lipstick", "blush", "skin_toner", "skin_care");
    /**
     * This side's extended info: app version, template version 38.0 and the feature list. The
     * other side's copy is checked in filterSupportedFeatures, where a template version below 37
     * loses eye shadow.
     */
    private final DoNetworkCall.ExInfo callExInfo = new DoNetworkCall.ExInfo(Value.getAppVersion(), "38.0", allMakeupCategories);
    /**
     * Attached to goNext and dispose futures so the state they yield goes through setState; a
     * failure leaves the current state as it is.
     */
    private final FutureCallback<MeetingStates.State> stateCallback = new FutureCallback<MeetingStates.State>() {
        @Override
        public void onSuccess(MeetingStates.State result) {
            setState(result);
        }

        @Override
        public void onFailure(Throwable t) {
        }
    };
    /**
     * Rx form of setState, used as the subscriber of the transfer chain.
     */
    private final Consumer<MeetingStates.State> stateConsumer;
    /**
     * Busy-panel actions: calling another advisor leaves with reason 3, live chat opens the
     * brand's contact page, and the reminder registers a call-back notice.
     */
    private final View.OnClickListener callOtherBaListener;
    private final View.OnClickListener webMessageListener;
    private final View.OnClickListener busyReminderListener;
    /**
     * Carries teaching-mode requests and acks between the two sides; started with the call info in
     * completeJoin and stopped by leaveConsult and onDestroy.
     */
    private final MessageHelper messageHelper;
    private final MessageHelper.MessageListener<MakeupStateMessage> messageListener;
    /**
     * Where the local camera preview sits. NORMAL gives the camera preview container the whole
     * screen; SWITCHED sizes it to the picture-in-picture bounds and routes the remote video to
     * the surface panel.
     */
    private PreviewStatus previewStatus;
    /**
     * Each moves the camera-off view and the overlay into one indicator layout; postLayoutChange
     * cancels whichever is still pending so only the latest move runs.
     */
    private final Runnable normalLayoutRunnable;
    private final Runnable switchedLayoutRunnable;
    /**
     * While SWITCHED, keeps the camera preview container over the picture-in-picture each time the
     * latter is laid out again.
     */
    private final View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Latest remote video size, fed by onVideoSizeChanged and watched by SurfaceSizeWaiter.
     */
    private final StreamSizeHolder streamSize;
    /**
     * Leaves the consult when a phone call goes off-hook; registered in the constructor and
     * unregistered in onDestroy.
     */
    private final PhoneStateListener phoneStateListener;
    /**
     * A brand call is one whose meeting info carries a join token; it changes the ring and busy
     * panels and the handling of error 814.
     */
    private final boolean isBrandCall;
    private final PreviewLayoutHelper previewLayoutHelper;
    /**
     * Owns the RTC session and the video routing; it also receives audio device changes from
     * audioManager.
     */
    private final VideoConsultationCtrl rtcController;
    /**
     * Not final because stopAudio clears it, after which startAudio does nothing.
     */
    private RTCAudioManager audioManager;
    /**
     * Hides the GL camera surface while the video route changes and reveals it once a fitting
     * frame arrives.
     */
    private final SurfaceSizeWaiter surfaceSizeWaiter;

    /**
     * Builds the listeners first, then the views and controllers in an order later steps rely on:
     * audioManager must exist before showCalleeRingPanelIfNecessary hands it to the ring panel,
     * and the message listener is registered only after messageHelper exists. The live UI starts
     * hidden until the consult is ready.
     */
    VideoConsultationUIControl(BaseFragmentActivity activity, CameraCtrl ctrl) {
        super(activity, ctrl);
        stateConsumer = this::setState;
        // Reason 3 sends leaveConsult into switchToOtherBa, which restarts the call with the
        // default brand.
        callOtherBaListener = view -> {
            new YMKOneToOneCallingBusyPageEvent.CallingBusyPageBuilder(YMKOneToOneCallingBusyPageEvent.Operation.CALL_OTHER_BA)
                    .setBrandId(meetingInfo.getConsultId())
                    .send();
            callPanel.onDismiss();
            leaveConsult(3, "AppClose");
        };
        // Does nothing without a contact URL. Otherwise opens it in a web viewer whose back target
        // is the user page and finishes this activity; no leaveConsult runs here, so state
        // disposal is left to onDestroy.
        webMessageListener = view -> {
            final String url = meetingInfo.getContactUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }

            new YMKOneToOneCallingBusyPageEvent.CallingBusyPageBuilder(YMKOneToOneCallingBusyPageEvent.Operation.EL_WEB_MESSAGE)
                    .setBrandId(meetingInfo.getConsultId())
                    .send();
            // Back target for the web viewer: the user page with end reason 0 and a cart check-out
            // flag set when any product is selected.
            Intent myBCIntent = new Intent(PfCommon.getContext(), VideoConsultationUserActivity.class);
            myBCIntent.putExtra("NO_SHOW_POU", true)
                    .putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", 0)
                    .putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCart.hasNoSelectedProducts());
            final Intent webViewerIntent = new Intent(this.activity, WebViewerExActivity.class);
            webViewerIntent.putExtra("RedirectUrl", url)
                    .putExtra("Title", PfCommon.getContext().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), myBCIntent);
            this.activity.startActivity(webViewerIntent);
            this.activity.finish();
        };
        busyReminderListener = this::requestCallBackReminder;
        messageHelper = new MessageHelper(this);
        // Raw listener registered only for MakeupStateMessage, so both callbacks cast without
        // checking. onReceive handles requests from the other side; onAck handles the other side's
        // replies to this side's requests.
        messageListener = new MessageHelper.MessageListener() {
            @Override
            public void onAck(BaseMessage message) {
                handleAck((MakeupStateMessage) message);
            }

            @Override
            public void onReceive(BaseMessage message) {
                handleMessage((MakeupStateMessage) message);
            }

            // ENTER turns teaching mode on, shows the dialog unless one is up, puts the camera
            // preview full size unless the web view is open, and applies the requested item when a
            // type is given; LEAVE turns it off and restores the controls. Any message that passes
            // the gate is acked, unknown actions included; when the gate fails or the camera
            // controller is gone, no ack is sent.
            private void handleMessage(MakeupStateMessage msg) {
                final CameraCtrl cameraCtrl = cameraCtrlRef.get();
                if (lifecycleGate.pass() && cameraCtrl != null) {
                    if (MessageHelper.Action.ENTER.value.equals(msg.action)) {
                        updateTeachingMode(true);
                        showTeachingModeDialog();
                        if (!isWebViewOpen()) {
                            switchPreview(PreviewStatus.NORMAL);
                        }
                        if (!TextUtils.isEmpty(msg.type)) {
                            applyRequestedItem(cameraCtrl, msg);
                        }
                    } else if (MessageHelper.Action.LEAVE.value.equals(msg.action)) {
                        updateTeachingMode(false);
                        dismissTeachingModeDialog();
                        showToast(R.string.teaching_mode_ended);
                        restoreControls();
                    }
                    sendAck(MessageHelper.Error.NONE);
                }
            }

            // Picks one of three routes by msg.type: "skin_care" opens the skincare category even
            // if it also maps to a beauty mode; a type that maps to a beauty mode with a panel
            // type switches to that category for msg.skuGuid; any other type is written into the
            // activity intent and applied from there. onEffectApplied then tidies the controls on
            // every route.
            private void applyRequestedItem(final CameraCtrl cameraCtrl, MakeupStateMessage msg) {
                final BeautyMode mode = BeautyMode.valueOfDeepLinkType(msg.type);
                if ("skin_care".equals(msg.type)) {
                    cameraCtrl.switchCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
                    cameraCtrl.getCategoryCtrl().selectLiveCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
                } else if (mode != BeautyMode.UNDEFINED && !TextUtils.isEmpty(LivePanelTypes.getPanelType(mode))) {
                    cameraCtrl.switchCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, VideoConsultationUIControl.this.activity.getIntent(),
                            IntentExtras.getActivityString(VideoConsultationUIControl.this.activity, "subType", ""), msg.skuGuid));
                } else {
                    // The activity intent is edited in place: the new type and SKU GUID go in, and
                    // the palette, pattern, item, subitem and APPLY_NONE extras are removed, so
                    // none of the earlier selections remain in the intent when applyFromIntent
                    // runs.
                    Intent originalIntent = VideoConsultationUIControl.this.activity.getIntent();
                    originalIntent.putExtra("SkuType", msg.type);
                    originalIntent.putExtra("SkuGuid", msg.skuGuid);
                    originalIntent.removeExtra("PaletteGuid");
                    originalIntent.removeExtra("PatternGuid");
                    originalIntent.removeExtra("SkuItemGuid");
                    originalIntent.removeExtra("SkuSubitemGuid");
                    originalIntent.removeExtra("APPLY_NONE");
                    cameraCtrl.applyFromIntent();
                }
                onEffectApplied();
            }

            // An ENTER ack puts this side into teaching mode with the camera preview in the
            // picture-in-picture and registers this listener as the BeautyRegistry key; a LEAVE
            // ack resets the key and returns to NORMAL. The panel is refreshed either way, and
            // unlike onReceive there is no lifecycle gate here.
            private void handleAck(MakeupStateMessage msg) {
                final CameraCtrl cameraCtrl = cameraCtrlRef.get();
                if (cameraCtrl == null) {
                    return;
                }
                if (MessageHelper.Action.ENTER.ack.equals(msg.action)) {
                    updateTeachingMode(true);
                    switchPreview(PreviewStatus.SWITCHED);
                    BeautyRegistry.setKey(this);
                    msg.markHandled();
                } else if (MessageHelper.Action.LEAVE.ack.equals(msg.action)) {
                    updateTeachingMode(false);
                    BeautyRegistry.resetKey();
                    switchPreview(PreviewStatus.NORMAL);
                }
                cameraCtrl.refreshPanel();
            }
        };
        previewStatus = PreviewStatus.NORMAL;
        // Both runnables add the same two views; a view must leave its old parent first, which the
        // move methods ensure by clearing the other layout before posting.
        normalLayoutRunnable = () -> {
            normalIndicatorLayout.addView(primaryCameraOffView);
            normalIndicatorLayout.addView(consultOverlay);
        };
        switchedLayoutRunnable = () -> {
            switchedIndicatorLayout.addView(primaryCameraOffView);
            switchedIndicatorLayout.addView(consultOverlay);
        };
        // Copies pipPreview's bounds onto the camera container on every layout pass of pipPreview.
        layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncCameraPreviewToPip();
        streamSize = new StreamSizeHolder();
        // Holds this controller only weakly.
        phoneStateListener = new CallStateListener(this);
        setupLiveViews();
        isBrandCall = !TextUtils.isEmpty(meetingInfo.joinToken);
        previewLayoutHelper = new PreviewLayoutHelper();
        // Built with this object as its callback, so RTC events reach onRtcReady and the other
        // callback methods from here on.
        rtcController = new VideoConsultationCtrl(activity.getWindow().getDecorView(), this,
                this.activity.findViewById(R.id.one_to_one_debug_info_container));
        audioManager = RTCAudioManager.create(PfCommon.getContext());
        audioManager.setListener(rtcController);
        // Hang-up asks for confirmation and then leaves with reason 0; every button goes through
        // the activity's click throttle.
        hangUpButton.setOnClickListener(this.activity.getThrottle().throttleClick(view -> confirmLeave(() -> leaveConsult(0, "UserClose"))));
        // Shared by both leave buttons; unlike hang-up it leaves with reason 0 at once, without
        // confirmation.
        View.OnClickListener declineListener = this.activity.getThrottle().throttleClick(new DeclineClick());
        panelButton.setOnClickListener(this.activity.getThrottle().throttleClick(new PanelClick()));
        microphoneButton.setOnClickListener(this.activity.getThrottle().throttleClick(new MicToggleClick()));
        cameraButton.setOnClickListener(this.activity.getThrottle().throttleClick(new CameraToggleClick()));
        leaveButton.setOnClickListener(declineListener);
        panelLeaveButton.setOnClickListener(declineListener);
        panelDismissArea.setOnClickListener(this.activity.getThrottle().throttleClick(new LivePanelCloseClick()));
        pipPreview.setOnClickListener(this.activity.getThrottle().throttleClick(new PreviewSwitchClick()));
        // Only callees get a panel here; callers get theirs when CallerIdleState is created.
        showCalleeRingPanelIfNecessary();
        // onDown returns true so the detector keeps receiving the gesture; a confirmed single tap
        // becomes a click, so a tap swaps the preview while a drag does not.
        final GestureDetector tapDetector = new GestureDetector(this.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                pipPreview.performClick();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        });
        // The preview can be dragged inside the overlay while the web view is shown.
        pipPreview.setOnTouchListener(new View.OnTouchListener() {
            // Offset between the finger's raw position and the view's translation at ACTION_DOWN,
            // so the view moves with the finger instead of jumping under it. Example: finger at
            // 500 and translation 100 give offset 400; moving the finger to 560 sets translation
            // 160.
            float touchOffsetX;
            float touchOffsetY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Dragging applies only while the web view is open; every event still goes to the
                // tap detector, whose result is returned.
                if (isWebViewOpen()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchOffsetX = event.getRawX() - view.getTranslationX();
                        touchOffsetY = event.getRawY() - view.getTranslationY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        view.setTranslationX(clampX(view, event.getRawX() - touchOffsetX));
                        view.setTranslationY(clampY(view, event.getRawY() - touchOffsetY));
                    }
                }
                return tapDetector.onTouchEvent(event);
            }

            // Keeps the view inside consultOverlay vertically: the translation is limited to the
            // range from -top to overlayHeight - top - height. Example: top 100, height 300 and
            // overlay 1000 give -100 to 600.
            private float clampY(View view, float translation) {
                return Math.min(Math.max(-view.getTop(), translation),
                        consultOverlay.getHeight() - view.getTop() - view.getHeight());
            }

            // Horizontal counterpart of clampY: the translation stays between -left and
            // overlayWidth - left - width.
            private float clampX(View view, float translation) {
                return Math.min(Math.max(-view.getLeft(), translation),
                        consultOverlay.getWidth() - view.getLeft() - view.getWidth());
            }
        });
        // The live UI stays hidden until onReadyForConsult shows it.
        hideVideoConsultationUI();
        applyInitialPreviewStatus();
        // The listener is in place before completeJoin starts messageHelper.
        registerMessageListener(MakeupStateMessage.class, messageListener);
        surfaceSizeWaiter = new SurfaceSizeWaiter((GLSurfaceView) cameraPreviewContainer.findViewById(R.id.cameraGLSurfaceView));
        // Phone call watching starts here and ends in onDestroy.
        registerPhoneListener();
    }

    /**
     * Views toggled together by setLiveViewsVisible: the other side's name, its background, the
     * effect button and the call timer, plus product, share and flip camera for users who are not
     * advisors.
     */
    @Override
    void setupLiveViews() {
        final Collection<View> views = new LinkedList<>(Arrays.asList(otherSideNameText, effectButton, otherSideNameBackground, callTimerText));
        if (!isBeautyAdvisor()) {
            views.addAll(Arrays.asList(productButton, shareButton, flipCameraButton));
        }
        liveViews = ViewChain.fromIterable(views);
    }

    /**
     * Lays out the starting NORMAL preview with the camera treated as on.
     */
    private void applyInitialPreviewStatus() {
        switchPreview(previewStatus, true);
    }

    /**
     * Takes this object's lock, the same one setState holds while it checks and replaces the
     * state.
     */
    private MeetingStates.State getState() {
        synchronized (this) {
            return joinState;
        }
    }

    /**
     * Once ended is set, any incoming state other than disposedState is disposed at once, forced,
     * with the cart's products and the end reason, and disposedState is stored instead; late
     * goNext results from network callbacks therefore cannot bring a left call back.
     */
    private void setState(MeetingStates.State state) {
        synchronized (this) {
            if (ended && state != MeetingStates.disposedState) {
                VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE] consult already ended !");
                state.dispose(true, getProducts(), endReason);
                this.joinState = MeetingStates.disposedState;
                return;
            }
            this.joinState = state;
        }
    }

    /**
     * Starts message exchange and cart sync, then asks the server to turn media on. If a pause
     * left a pending media update, the request is deferred and its callback runs on resume
     * instead. On success, unless the consult ended meanwhile, it joins the RTC call, swaps the
     * preview to SWITCHED and starts streaming.
     */
    private void completeJoin(MeetingStates.State state) {
        VideoConsultationUtility.Logger2.logInfo(TAG, "completeJoin");
        final MeetingStates.CallInfo callInfo = state.getInfo();
        messageHelper.start(callInfo);
        activity.addDisposable(startCartSync());
        FutureCallback<Integer> callback = new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (ended) {
                    return;
                }
                DoNetworkCall.getCallStatus(callInfo.isGuest, callInfo.callId, callInfo.callToken, callInfo.participantId, callInfo.userId);
                rtcController.joinCall(callInfo.callId, callInfo.accountToken, callInfo.isGuest);
                switchPreview(PreviewStatus.SWITCHED, true);
                rtcController.startStreaming();
            }

            @Override
            public void onFailure(Throwable t) {
                VideoConsultationUtility.Logger2.logErrorMessage(TAG, "Update media after join complete fail: " + t);
            }
        };
        // deferMediaUpdate replaces the pending request with camera and microphone on and reports
        // the camera off now; applyPendingMedia later sends the real request with this callback
        // attached.
        if (pendingMedia != null) {
            deferMediaUpdate(true, true, callback);
        } else {
            FutureUtils.attach(state.updateMedia(true, true), callback);
        }
    }

    /**
     * Called once, from the first onRtcReady; the RTC credentials become the call info's STUN
     * password and fingerprint. It sets the idle state for the call type, waits for the preview
     * size, and then advances that state whether the size query succeeded or not.
     */
    private void startConsult(int callType, String nsp, String token) {
        // Consult starts only after streaming, the other side's info and the joined state are all ready.
        readyForConsultDisposable = Observable.zip(
                streamingReadySubject.doOnNext((Consumer<Boolean>) ready -> {
                    // The doOnNext steps only log each input arriving; zip pairs the first value
                    // of each source, and take(1) ends the wait after one combined result.
                    callPanel.onFailure("streamingServerReady");
                    VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE]streamingServerReady");
                }),
                otherSideInfoSubject.doOnNext((Consumer<DoNetworkCall.CallInfoParticipant>) participant -> {
                    callPanel.onFailure("otherSideInfoReady");
                    VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE]otherSideInfoReady");
                }),
                stateSubject.doOnNext((Consumer<MeetingStates.BaseState>) state -> {
                    callPanel.onFailure("stateReady");
                    VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE]stateReady");
                }),
                (Boolean streamingReady, DoNetworkCall.CallInfoParticipant participant, MeetingStates.BaseState baseState) -> {
                    // A false streaming flag or a missing value fails the chain, which then leaves
                    // with reason 801.
                    if (!streamingReady || participant == null || baseState == null) {
                        throw new IllegalStateException("streamingReady:" + streamingReady + ", callInfoParticipant" + participant
                                + ", baseState" + baseState);
                    }
                    callPanel.onFailure("Ready for consult!");
                    return baseState;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .subscribe((Consumer<MeetingStates.BaseState>) this::onReadyForConsult, (Consumer<Throwable>) throwable -> {
                    VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE]readyForConsultDisposable fail: " + throwable);
                    PfCommon.runOnMainThread(() -> leaveConsult(801, "AppClose"));
                });
        activity.addDisposable(readyForConsultDisposable);
        // Join type 10001 marks the advisor side and 10002 the user side; the same codes go to
        // CallEndDialog.role.
        MeetingStates.CallInfo.Builder builder = new MeetingStates.CallInfo.Builder()
                .setGuest(meetingInfo.isGuest)
                .setUserId(meetingInfo.accountId)
                .setAccountToken(meetingInfo.accountToken)
                .setBrandId(meetingInfo.getConsultId())
                .setJoinType(isBeautyAdvisor() ? 10001 : 10002)
                .setStunPwd(nsp)
                .setFingerprint(token);
        // Type 0 starts a caller with the join token; type 1 starts a callee with the known call
        // id and the channel as participant id. Any other type throws.
        switch (callType) {
            case 0: {
                MeetingStates.CallInfo callInfo = builder.setJoinToken(meetingInfo.joinToken).build();
                setState(new CallerIdleState(callInfo));
                break;
            }
            case 1: {
                MeetingStates.CallInfo callInfo = builder.setCallId(meetingInfo.getCallId())
                        .setParticipantId(meetingInfo.channelId)
                        .setBrandId(meetingInfo.getConsultId())
                        .build();
                setState(new CalleeIdleState(callInfo));
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type:" + callType);
        }
        // doFinally advances the state even when the size query fails, leaving previewSize at (0,
        // 0). This first goNext runs the idle state's createCall or preJoinCall.
        activity.addDisposable(rtcController.queryPreviewSize(cameraCtrlRef.get())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doFinally(() -> FutureUtils.attach(getState().goNext(), stateCallback))
                .subscribe((Consumer<Point>) point -> {
                    previewSize.x = point.x;
                    previewSize.y = point.y;
                }, LogErrorConsumer.INSTANCE));
    }

    /**
     * A state already disposed by leaving means readiness came too late, and nothing is shown.
     * Otherwise the join completes, audio starts, the ring panel goes and the live UI appears;
     * joined is set only after the UI is shown.
     */
    private void onReadyForConsult(MeetingStates.BaseState state) throws Exception {
        if (getState() == MeetingStates.disposedState) {
            VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE]readyForConsultDisposable disposed");
            return;
        }
        VideoConsultationUtility.Logger2.logInfo(TAG,
                "[LIFECYCLE]readyForConsultDisposable success, hide ring panel and show camera preview");
        completeJoin(state);
        startAudio();
        dismissCallPanel();
        showVideoConsultationUI();
        setConsultMode(ConsultMode.IN_CALL);
        joined = true;
    }

    /**
     * Trims the other side's feature list and stores it as the consultation's features. Example:
     * template version "36.5" drops eye shadow, "38.0" keeps it. A parse failure is logged and the
     * list stored untrimmed; an empty or missing list stores nothing.
     */
    private static void filterSupportedFeatures(DoNetworkCall.ExInfo ownInfo, DoNetworkCall.ExInfo otherSideExInfo) {
        List<String> features = otherSideExInfo.getFeature();
        if (!CollectionUtils.isEmpty((Collection) features)) {
            try {
                // Older versions of the other side cannot apply eye shadow.
                if (Float.valueOf(TemplateConsts.parseFloat(otherSideExInfo.getTemplateVersion())) < 37.0F
                        && !CollectionUtils.isEmpty((Collection) features)) {
                    features.remove(SkuBeautyMode.FeatureType.EYE_SHADOW.toString());
                }
            } catch (Throwable tr) {
                Log.e(TAG, "" + tr);
            }
            VideoConsultationUtility.getInstance().setFeatures(features);
        }
    }

    /**
     * Fetches the other participant's info once the call is joined. Nothing happens if the reply
     * is empty or the consult ended. Otherwise the features are trimmed and the video profile
     * negotiated; onParticipantReady runs on the main thread only when negotiation completes, so a
     * negotiation error leaves otherSideInfoSubject silent and the startConsult zip waiting.
     */
    private void updateOtherSideParticipantInfo(final String callId, String sessionId, int timeLimit) {
        DoNetworkCall.getCallInfo(callId, sessionId, timeLimit).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onCallInfo((DoNetworkCall.CallInfo) result);
            }

            protected void onCallInfo(final DoNetworkCall.CallInfo info) {
                if (info != null && info.getInfo() != null && !ended) {
                    VideoConsultationUtility.Logger2.logInfo(TAG, "getCallInfo success at updateOtherSideParticipantInfo");
                    otherSideInfo = info.getInfo();
                    if (otherSideInfo != null && otherSideInfo.getExInfo() != null
                            && cameraCtrlRef.get() != null
                            && cameraCtrlRef.get().getCategoryCtrl() != null) {
                        filterSupportedFeatures(callExInfo, otherSideInfo.getExInfo());
                    }
                    activity.addDisposable(rtcController.negotiateVideoProfile(cameraCtrlRef.get(), otherSideInfo.getExInfo(), callExInfo)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete(() -> onParticipantReady(info, callId))
                            .subscribe(() -> {
                            }, LogErrorConsumer.INSTANCE));
                }
            }

            // Fills meeting info from the other side (its brand id when none was set, the EdId and
            // its user id), writes it back into the activity intent under MEETING_INFO, and fills
            // in the name, avatar and indicators. Emitting otherSideInfo supplies one of the three
            // inputs the startConsult zip waits for.
            private void onParticipantReady(DoNetworkCall.CallInfo info, String callId) throws Exception {
                if (TextUtils.isEmpty(meetingInfo.getConsultId())) {
                    meetingInfo.setConsultId(String.valueOf(otherSideInfo.getBrandId()));
                }
                onBrandIdResolved(meetingInfo.getConsultId());
                meetingInfo.setReportEDId(info.getInfo().getEdId());
                meetingInfo.setParticipantBcId(otherSideInfo.getUserId());
                activity.getIntent().putExtra("MEETING_INFO", meetingInfo);
                if (otherSideInfo != null) {
                    String debugInfo = "callId(" + callId + "), userId(" + otherSideInfo.getUserId() + "), name("
                            + otherSideInfo.getName() + ")";
                    rtcController.setDebugInfo(debugInfo);
                }
                otherSideNameText.setText(otherSideInfo.getName());
                switchPreview(previewStatus);
                ringOtherSideName.setText(otherSideInfo.getName());
                if (lifecycleGate.pass() && BaseConsultUIControl.isNotEmpty((CharSequence) otherSideInfo.getAvatar())) {
                    otherSideAvatar.setImageURI(Uri.parse(otherSideInfo.getAvatar()));
                }
                updateMediaIndicators(rtcController.isWebcamEnabled(), rtcController.isMicrophoneEnabled(), otherSideStatus);
                // Callers report a successful call with the time waited, then stop the waiting
                // timer so it cannot raise the busy panel. Example: readiness 12.5 s after the
                // ring panel appeared reports "12500".
                if (meetingInfo.callType == 0) {
                    new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.YES)
                            .setRingWaitPopup(ringWaitPopupShown)
                            .setBaId(String.valueOf(otherSideInfo.getUserId()))
                            .setCallerBcId(String.valueOf(meetingInfo.accountId))
                            .setCallingId(meetingInfo.getCallId())
                            .setBrandId(meetingInfo.getConsultId())
                            .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())))
                            .send();
                    if (waitingTimerDisposable != null && !waitingTimerDisposable.isDisposed()) {
                        waitingTimerDisposable.dispose();
                    }
                }
                // Users tie their cart to the other side's user id; advisors send no products.
                if (shoppingCart != null && !isBeautyAdvisor()) {
                    shoppingCart.setLiveId(otherSideInfo.getUserId());
                }
                otherSideInfoSubject.onNext(otherSideInfo);
                new YMKOneToOneDuringTheCallEvent.DuringTheCallBuilder(YMKOneToOneDuringTheCallEvent.Operation.SHOW)
                        .setCallerBcId(String.valueOf(isBeautyAdvisor() ? otherSideInfo.getUserId() : meetingInfo.accountId))
                        .setBaId(String.valueOf(isBeautyAdvisor() ? meetingInfo.accountId : otherSideInfo.getUserId()))
                        .setCallingId(meetingInfo.getCallId())
                        .setBrandId(meetingInfo.getConsultId())
                        .setApplier(isBeautyAdvisor())
                        .send();
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                VideoConsultationUtility.Logger2.logErrorMessage(TAG, "getCallInfo fail, task error: " + error);
            }
        });
    }

    /**
     * Callees only. Decline leaves with reason 2; accept only sets answerRequested, which
     * RingingState picks up on its next poll. The caller's name is passed to the panel through
     * onFailure.
     */
    private void showCalleeRingPanelIfNecessary() {
        if (meetingInfo.callType == 1 && lifecycleGate.pass()) {
            Log.d(TAG, "showCalleeRingPanelIfNecessary");
            dismissCallPanel();
            callPanel = new PhoneCallPanelDialog.Builder(activity)
                    .forReceive()
                    .setAudioManager(audioManager)
                    .setCancelListener(view -> {
                        callPanel.onDismiss();
                        leaveConsult(2, "UserClose");
                    })
                    .setAcceptListener(view -> answerRequested = true)
                    .show();
            callPanel.onFailure(meetingInfo.callerName);
        }
    }

    /**
     * Caller hang-up path: stops the ring tone, reports a failed call with the current failReason
     * and wait time, stops the waiting timer and leaves with reason 801.
     */
    private void abandonCall() {
        callPanel.stopRinging();
        new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.NO)
                .setRingWaitPopup(ringWaitPopupShown)
                .setFailReason(failReason)
                .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())))
                .send();
        Disposable timer = this.waitingTimerDisposable;
        if (timer != null && !timer.isDisposed()) {
            this.waitingTimerDisposable.dispose();
        }
        leaveConsult(801, "UserClose");
    }

    /**
     * Registers a call-back reminder for this brand; the consult id must parse as a long.
     * Completion shows the registered dialog on the main thread; errors go to the generic
     * subscriber.
     */
    private void requestCallBackReminder(View view) {
        new YMKOneToOneCallingBusyPageEvent.CallingBusyPageBuilder(YMKOneToOneCallingBusyPageEvent.Operation.BUSY_REMINDER)
                .setBrandId(meetingInfo.getConsultId())
                .send();
        DoNetworkNotify.setReminder(meetingInfo.isGuest, meetingInfo.accountToken, AccountManager.getAccountToken(),
                Long.valueOf(meetingInfo.getConsultId()), UMAUniqueID.getId(PfCommon.getContext()))
                .toCompletable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::showReminderRegisteredDialog)
                .subscribe(RxSchedulers.subscriber());
    }

    /**
     * Not cancelable, so the only way out is OK, which reports an all-busy failure and leaves with
     * reason 1.
     */
    private void showReminderRegisteredDialog() throws Exception {
        new AlertDialog.Builder(activity)
                .setTitleRes(R.string.you_will_be_reminded_to_call_back)
                .setMessageRes(R.string.reminded_register_prompt)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                    callPanel.onDismiss();
                    new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.NO)
                            .setRingWaitPopup(ringWaitPopupShown)
                            .setFailReason(YMKOneToOneCallingEvent.FailReason.ALL_BUSY)
                            .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())))
                            .send();
                    leaveConsult(1, "AppClose");
                })
                .show()
                .setCancelable(false);
    }

    /**
     * Callers only. Shows the ring panel, records the start time, and ticks once a second until
     * shouldKeepWaiting ends the wait; busyDeadline belongs to this timer and stays 0 until all
     * advisors are busy.
     */
    private void showCallerRingPanel() {
        if (meetingInfo.callType == 0 && lifecycleGate.pass()) {
            VideoConsultationUtility.Logger2.logInfo(TAG, "Show caller ring panel and start waitingTimerDisposable.");
            dismissCallPanel();
            callPanel = new PhoneCallPanelDialog.Builder(activity)
                    .forCall(false, isBrandCall, VideoConsultationUtility.POCBrand.from(meetingInfo.getPocTag()))
                    .setAudioManager(audioManager)
                    .setOthersName(meetingInfo.avatarName)
                    .setAvatarUri(meetingInfo.avatarUrl)
                    .setCancelListener(this::onCallerHangUpClicked)
                    .show();
            callStartNanos.set(System.nanoTime());
            final AtomicLong busyDeadline = new AtomicLong();
            // Ticks are 0, 1, 2 and so on. takeWhile lets the deadline tick through and completes
            // on the one after it, so onWaitingTick sees the deadline exactly once. Example with
            // nobody busy: tick 30 passes and triggers the busy handling, tick 31 ends the timer.
            waitingTimerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeWhile((Predicate<Long>) tick -> shouldKeepWaiting(busyDeadline, tick))
                    .subscribe((Consumer<Long>) tick -> onWaitingTick(busyDeadline, tick),
                            (Consumer<Throwable>) throwable -> Toasts.showDebug(throwable.toString()));
        }
    }

    /**
     * While waitingRing holds, a confirmation popup offers to keep waiting or hang up; afterwards
     * the call is abandoned at once.
     */
    private void onCallerHangUpClicked(View view) {
        if (waitingRing) {
            ringWaitPopupShown = true;
            new YMKOneToOneRingWaitPopupEvent.RingWaitPopupBuilder(YMKOneToOneRingWaitPopupEvent.Operation.SHOW)
                    .setBrandId(meetingInfo.getConsultId())
                    .send();
            new AlertDialog.Builder(activity)
                    .simple()
                    .setMessage(R.string.hang_up_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) ->
                            new YMKOneToOneRingWaitPopupEvent.RingWaitPopupBuilder(YMKOneToOneRingWaitPopupEvent.Operation.WAIT)
                                    .setBrandId(meetingInfo.getConsultId())
                                    .send())
                    .setNegativeButton(R.string.hang_up, (dialog, which) -> {
                        new YMKOneToOneRingWaitPopupEvent.RingWaitPopupBuilder(YMKOneToOneRingWaitPopupEvent.Operation.HANG_UP)
                                .setBrandId(meetingInfo.getConsultId())
                                .send();
                        callPanel.onDismiss();
                        abandonCall();
                    })
                    .show()
                    .setCancelable(false);
        } else {
            callPanel.onDismiss();
            abandonCall();
        }
    }

    /**
     * Also updates waiting flags: tick 4 switches failReason to USER_MISSED and ticks after 15 end
     * the confirm-before-hang-up window. The limit is tick 30 unless all advisors are busy, when
     * it becomes ten ticks after the first busy tick. Example: busy first seen at tick 25 moves
     * the limit to 35.
     */
    private boolean shouldKeepWaiting(AtomicLong busyDeadline, Long tick) throws Exception {
        if (tick.longValue() == 4L) {
            failReason = YMKOneToOneCallingEvent.FailReason.USER_MISSED;
        }
        long seconds = tick;
        if (seconds > 15L) {
            waitingRing = false;
        }
        // Once all BAs are busy, wait ten more seconds.
        if (allBaBusy && busyDeadline.get() == 0L) {
            Log.d(TAG, "isAllBABusy is true, timer: " + tick);
            busyDeadline.set(tick + 10L);
        }
        Log.d(TAG, "isAllBABusy: " + allBaBusy + "\ntheWaitingTimeAfterAllBAIsBusy.get(): " + busyDeadline.get() + "\ntimer: " + tick);
        return tick.longValue() <= (allBaBusy ? busyDeadline.get() : 30L);
    }

    /**
     * Acts only on the deadline tick: drops the ring panel and ringing, disposes the state
     * forcibly, then shows the busy panel. When a default brand differs from the called brand,
     * that brand is looked up first and an active one offers calling another advisor; a lookup
     * error shows the plain busy panel.
     */
    private void onWaitingTick(AtomicLong busyDeadline, Long tick) throws Exception {
        Disposable timer = this.waitingTimerDisposable;
        if (timer != null && !timer.isDisposed() && tick.longValue() == (allBaBusy ? busyDeadline.get() : 30L)) {
            dismissCallPanel();
            callPanel.stopRinging();
            leaveState(true);
            if (!TextUtils.isEmpty(meetingInfo.getDefaultBrandId())
                    && !meetingInfo.getDefaultBrandId().equals(meetingInfo.getConsultId())) {
                activity.addDisposable(DoNetworkBrand.getBrandWithCache(Long.valueOf(meetingInfo.getDefaultBrandId()).longValue(), false)
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>) this::onBrandInfo,
                                (Consumer<Throwable>) throwable -> showBusyPanel(false)));
            } else {
                showBusyPanel(false);
            }
        }
    }

    /**
     * The call's brand is known (the other side's when the call named none); it goes to the
     * consultation's log with the call.
     */
    private void onBrandIdResolved(String brandId) {
        VideoConsultationUtility.Logger2.logInfo(TAG, "brand of call " + meetingInfo.getCallId() + ": " + brandId);
    }

    /**
     * An active default brand (active greater than 0) is kept for switchToOtherBa and selects the
     * online-advisor form of the busy panel; anything else shows the plain form.
     */
    private void onBrandInfo(DoNetworkBrand.Result result) throws Exception {
        if (result != null && result.getResult() != null && ((DoNetworkBrand.BrandResult) result.getResult()).getActive() > 0) {
            brandResult = (DoNetworkBrand.BrandResult) result.getResult();
            showBusyPanel(true);
        } else {
            showBusyPanel(false);
        }
    }

    /**
     * Callers only. Replaces the ring panel with a call-back-later panel; the show event is sent
     * only for non-brand calls and the avatar name is shown only for brand calls. Cancel reports
     * an all-busy failure and leaves with reason 1.
     */
    private void showBusyPanel(boolean hasOnlineBa) {
        if (meetingInfo.callType == 0 && lifecycleGate.pass()) {
            dismissCallPanel();
            if (!isBrandCall) {
                new YMKOneToOneCallingBusyPageEvent.CallingBusyPageBuilder(YMKOneToOneCallingBusyPageEvent.Operation.SHOW)
                        .setBrandId(meetingInfo.getConsultId())
                        .send();
            }
            PhoneCallPanelDialog.Builder builder = new PhoneCallPanelDialog.Builder(activity)
                    .forCallBackLater(isBrandCall, hasOnlineBa, VideoConsultationUtility.POCBrand.from(meetingInfo.getPocTag()));
            String name = isBrandCall ? meetingInfo.avatarName : null;
            callPanel = builder.setOthersName(name)
                    .setAvatarUri(meetingInfo.avatarUrl)
                    .setCancelListener(view -> {
                        callPanel.onDismiss();
                        new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.NO)
                                .setRingWaitPopup(ringWaitPopupShown)
                                .setFailReason(YMKOneToOneCallingEvent.FailReason.ALL_BUSY)
                                .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())))
                                .send();
                        leaveConsult(1, "AppClose");
                    })
                    .setCallOtherListener(callOtherBaListener)
                    .setRemindListener(busyReminderListener)
                    .setLiveChatListener(webMessageListener)
                    .show();
        }
    }

    /**
     * Callers only. Rebuilds the ring panel in its all-busy form. For brand calls the waiting
     * timer stops here and no audio manager is passed; other calls keep the timer, whose deadline
     * onWaitingTick then handles. Cancel reports the current failReason and leaves with reason
     * 801.
     */
    private void showAllBusyPanel() {
        if (meetingInfo.callType == 0 && lifecycleGate.pass()) {
            dismissCallPanel();
            if (isBrandCall) {
                Disposable timer = this.waitingTimerDisposable;
                if (timer != null && !timer.isDisposed()) {
                    this.waitingTimerDisposable.dispose();
                }
            }
            PhoneCallPanelDialog.Builder builder = new PhoneCallPanelDialog.Builder(activity)
                    .forCall(allBaBusy, isBrandCall, VideoConsultationUtility.POCBrand.from(meetingInfo.getPocTag()));
            RTCAudioManager manager = isBrandCall ? null : audioManager;
            callPanel = builder.setAudioManager(manager)
                    .setOthersName(meetingInfo.avatarName)
                    .setAvatarUri(meetingInfo.avatarUrl)
                    .setCancelListener(view -> {
                        callPanel.onDismiss();
                        new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.NO)
                                .setRingWaitPopup(ringWaitPopupShown)
                                .setFailReason(failReason)
                                .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())))
                                .send();
                        callPanel.stopRinging();
                        Disposable timer = this.waitingTimerDisposable;
                        if (timer != null && !timer.isDisposed()) {
                            this.waitingTimerDisposable.dispose();
                        }
                        leaveConsult(801, "AppClose");
                    })
                    .show();
        }
    }

    @Override
    ListenableFuture<Void> sendMessage(BaseMessage message) {
        return messageHelper.sendRequest(message);
    }

    /**
     * True while a sent request still waits for its ack.
     */
    @Override
    boolean isWaitingAck() {
        return messageHelper.hasPendingSends();
    }

    @Override
    boolean isEnded() {
        return ended;
    }

    /**
     * Must run on the main thread. The old animation's listener is detached first so its end
     * callback cannot hide the new status. The applied and unsuccessful texts stay one second and
     * then hide, the latter also opening a dialog for advisors; the in-progress texts twinkle
     * until replaced; any other text stays without animation.
     */
    public void showStatus(int textResId) {
        ThreadAsserts.assertMainThread();
        Animation animation = statusText.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation = null;
        }
        hideStatus();
        switch (textResId) {
            case R.string.applied:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.no_animation_1s);
                animation.setAnimationListener(new ViewAnimationUtils.NoOpAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideStatus();
                    }
                });
                break;
            case R.string.apply_unsuccessful:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.no_animation_1s);
                animation.setAnimationListener(new ViewAnimationUtils.NoOpAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideStatus();
                        if (isBeautyAdvisor()) {
                            showApplyUnsuccessfulDialog();
                        }
                    }
                });
                break;
            case R.string.applying_makeup___:
            case R.string.disabling_teaching_mode___:
            case R.string.enabling_teaching_mode___:
            case R.string.sending___:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.twinkle);
                break;
            default:
                break;
        }
        statusText.setText(textResId);
        statusText.setVisibility(View.VISIBLE);
        if (animation != null) {
            statusText.startAnimation(animation);
        }
    }

    /**
     * INVISIBLE keeps the status text's layout space.
     */
    public void hideStatus() {
        statusText.clearAnimation();
        statusText.setVisibility(View.INVISIBLE);
    }

    private void showApplyUnsuccessfulDialog() {
        new AlertDialog.Builder(activity)
                .setTitleRes(R.string.apply_unsuccessful)
                .setMessageRes(R.string.user_apply_unsuccessful_prompt)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show()
                .setCancelable(false);
    }

    @Override
    ListenableFuture<Void> sendAck(MessageHelper.Error error) {
        VideoConsultationUtility.Logger2.logDebug(TAG, "onSendAck");
        return messageHelper.onSendAck(error);
    }

    @Override
    final void registerMessageListener(Class<? extends BaseMessage> messageClass,
            MessageHelper.MessageListener<? extends BaseMessage> listener) {
        messageHelper.addListener(messageClass, listener);
    }

    @Override
    final void unregisterMessageListener(Class<? extends BaseMessage> messageClass,
            MessageHelper.MessageListener<? extends BaseMessage> listener) {
        messageHelper.removeListener(messageClass, listener);
    }

    /**
     * Caller and advisor ids swap with the role: an advisor reports the other side as the caller.
     * Needs otherSideInfo, so it only works after the participant info arrived.
     */
    @Override
    void logDuringCallEvent(YMKOneToOneDuringTheCallEvent.Operation operation) {
        new YMKOneToOneDuringTheCallEvent.DuringTheCallBuilder(operation)
                .setCallerBcId(String.valueOf(isBeautyAdvisor() ? otherSideInfo.getUserId() : meetingInfo.accountId))
                .setBaId(String.valueOf(isBeautyAdvisor() ? meetingInfo.accountId : otherSideInfo.getUserId()))
                .setBrandId(meetingInfo.getConsultId())
                .setCallingId(meetingInfo.getCallId())
                .setApplier(isBeautyAdvisor())
                .send();
    }

    /**
     * Shows the in-call controls; with the panel hidden by settings only the leave button shows,
     * otherwise the try-more hint plays when the panel button is visible.
     */
    private void showVideoConsultationUI() {
        Log.d(TAG, "showVideoConsultationUI");
        setLiveViewsVisible(true);
        resetButtons();
        if (VideoConsultationUtility.getInstance().settings.isPanelHidden()) {
            showLeaveOnlyButtons();
        } else {
            showTryMoreInvitation();
        }
        pipPreview.setVisibility(View.VISIBLE);
    }

    /**
     * The leave-only and panel layouts are exclusive: either leaveButton or the panel button pair
     * is visible, and the dismiss area follows.
     */
    private void showLeaveOnlyButtons() {
        panelButton.setVisibility(View.GONE);
        panelLeaveButton.setVisibility(View.GONE);
        leaveButton.setVisibility(View.VISIBLE);
        updatePanelDismissArea();
    }

    private void showPanelButtons() {
        panelButton.setVisibility(View.VISIBLE);
        panelLeaveButton.setVisibility(View.VISIBLE);
        leaveButton.setVisibility(View.GONE);
        updatePanelDismissArea();
    }

    /**
     * The dismiss area is visible only when the web view is closed and the panel button is not
     * visible.
     */
    private void updatePanelDismissArea() {
        panelDismissArea.setVisibility(!isWebViewOpen() && panelButton.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Advisors get the panel buttons, users only the leave button.
     */
    private void resetButtons() {
        topBar.show();
        if (isBeautyAdvisor()) {
            showPanelButtons();
        } else {
            showLeaveOnlyButtons();
        }
    }

    /**
     * Returns to the pre-call look: live views, bars, panel, picture-in-picture, hints and
     * indicators off, and any open find-SKU view closed.
     */
    private void hideVideoConsultationUI() {
        setLiveViewsVisible(false);
        topBar.hide();
        livePanel.hide();
        pipPreview.setVisibility(View.GONE);
        tryMoreInvitation.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        resetMediaIndicators();
        hideTeachingModeLabel();
        closeFindSku();
    }

    /**
     * Before the call-end dialog, removes one view from its parent: the camera container when
     * SWITCHED, the picture-in-picture when NORMAL.
     */
    private void detachPreviews() {
        switch (previewStatus) {
            case SWITCHED: {
                ViewManager parent = (ViewGroup) cameraPreviewContainer.getParent();
                if (parent != null) {
                    parent.removeView(cameraPreviewContainer);
                }
                break;
            }
            case NORMAL: {
                ViewManager parent = (ViewGroup) pipPreview.getParent();
                if (parent != null) {
                    parent.removeView(pipPreview);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs only while the panel button is visible; the hint plays its animation once and then
     * hides.
     */
    private void showTryMoreInvitation() {
        if (panelButton.getVisibility() != View.VISIBLE) {
            return;
        }
        tryMoreInvitation.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.brand_try_more);
        tryMoreInvitation.startAnimation(animation);
        animation.setAnimationListener(new ViewAnimationUtils.NoOpAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                tryMoreInvitation.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only while in a call. The other side's name shows unless several products are shown, the web
     * view is open or both cameras are off; the cameras-off notice shows when both are off and the
     * web view is closed.
     */
    private void updateNameVisibility() {
        if (joined && !ended) {
            if (!isMultiProduct && !isWebViewOpen() && !bothCamerasOff) {
                otherSideNameText.setVisibility(View.VISIBLE);
                otherSideNameBackground.setVisibility(View.VISIBLE);
            } else {
                otherSideNameText.setVisibility(View.INVISIBLE);
                otherSideNameBackground.setVisibility(View.INVISIBLE);
            }
            camerasOffNotice.setVisibility(!bothCamerasOff || isWebViewOpen() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Disposes the current state; the resulting state passes through setState. force is true on
     * every path except the two leaveCall callbacks in leaveConsult.
     */
    private void leaveState(boolean force) {
        FutureUtils.attach(getState().dispose(force, getProducts(), endReason), stateCallback);
    }

    /**
     * Advisors send no products; users send their cart.
     */
    private DoNetworkCall.Products getProducts() {
        return isBeautyAdvisor() ? null : shoppingCart.buildProductsRequest();
    }

    @Override
    void setLiveViewsVisible(boolean visible) {
        super.setLiveViewsVisible(visible);
        updateHangUpButton();
        updateFlipCameraButton();
    }

    /**
     * The overlay shows only while zoomed and the live views hide while zoomed; the name, dismiss
     * area and teaching-mode controls are recomputed after.
     */
    @Override
    void onZoomChanged(boolean zoom) {
        if (cameraCtrlRef.get() == null) {
            return;
        }
        consultOverlay.setVisibility(zoom ? View.VISIBLE : View.INVISIBLE);
        setLiveViewsVisible(!zoom);
        updateNameVisibility();
        updatePanelDismissArea();
        updateTeachingMode(isTeachingMode());
    }

    /**
     * The first steps run on every call, even after leaving or with the gate closed: ended is set,
     * messaging stops and the readiness wait is cancelled. The rest runs once: reason 0 after
     * joining calls leaveCall and shows the end dialog; reason 3 switches to another advisor;
     * anything else, reason 0 before joining included, disposes the state and finishes with that
     * reason.
     */
    private void leaveConsult(int reason, String endReason) {
        ended = true;
        messageHelper.stop();
        if (readyForConsultDisposable != null && !readyForConsultDisposable.isDisposed()) {
            readyForConsultDisposable.dispose();
            readyForConsultDisposable = null;
        }
        // Writes the caller's stack to the log, marked as not an error, to show what triggered the
        // leave.
        new NotAnError().printStackTrace();
        if (lifecycleGate.pass()) {
            if (leaveReason != null) {
                return;
            }
            VideoConsultationUtility.Logger2.logInfo(TAG, "[LIFECYCLE]leaveConsult:" + reason);
            VideoConsultationCtrl controller = this.rtcController;
            if (controller != null) {
                callPanel.stopRinging();
            }
            if (isWebViewOpen()) {
                closeWebView();
            }
            this.endReason = endReason;
            leaveReason = reason;
            if (leaveReason.intValue() == 0 && joined) {
                UserInfo userInfo = AccountManager.getUserInfo();
                // Balance captured before leaving: the two credit fields summed through
                // Defaults.orZero, or 0 without user info. Example: credit 120 and time-limit
                // coins 30 give 150.
                final long credit = userInfo != null && userInfo.credit != null
                        ? Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin) : 0L;
                final MeetingStates.CallInfo callInfo = getState().getInfo();
                DoNetworkCall.leaveCall(callInfo.isGuest, callInfo.callId, callInfo.callToken, callInfo.participantId,
                        callInfo.userId, getProducts(), this.endReason).then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        onLeft((DoNetworkCall.LeaveCallSummary) result);
                    }

                    // After a successful leave the state is disposed without force, the summary
                    // dialog is shown and the consult is marked finished for this account; on
                    // failure the consult finishes with reason 801 instead.
                    protected void onLeft(DoNetworkCall.LeaveCallSummary summary) {
                        leaveState(false);
                        showCallEndDialog(summary, credit);
                        VideoConsultationUtility.Logger2.logInfo(TAG, "LeaveCall success: " + callInfo.callId + ", "
                                + callInfo.callToken + ", " + callInfo.userId + ", " + callInfo.participantId);
                        PreferenceHelper.setConsultFinished(meetingInfo.accountId, true);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        leaveState(false);
                        finishConsult(801);
                        VideoConsultationUtility.Logger2.logErrorMessage(TAG, "LeaveCall fail: " + error);
                        PreferenceHelper.setConsultFinished(meetingInfo.accountId, true);
                    }
                });
            } else if (leaveReason.intValue() == 3) {
                // Reason 3 needs brandResult, which only onBrandInfo sets.
                leaveState(true);
                switchToOtherBa();
            } else {
                leaveState(true);
                finishConsult(reason);
            }
        }
    }

    /**
     * Skipped when the gate fails. Clears the call UI, reports the call length, stops the camera
     * and shows the summary dialog; closing it finishes with reason 0.
     */
    private void showCallEndDialog(DoNetworkCall.LeaveCallSummary summary, long credit) {
        if (!lifecycleGate.pass()) {
            return;
        }
        hideVideoConsultationUI();
        detachPreviews();
        Log.d(TAG, "mMeetingInfo.meetingId: " + meetingInfo.getCallId());
        new YMKOneToOneDuringTheCallEvent.DuringTheCallBuilder(YMKOneToOneDuringTheCallEvent.Operation.END_CALL)
                .setBrandId(meetingInfo.getConsultId())
                .setBaId(String.valueOf(meetingInfo.accountId))
                .setCallerBcId(String.valueOf(otherSideInfo.getUserId()))
                .setCallingId(meetingInfo.getCallId())
                .setLength(String.valueOf(summary.getDuration()))
                .setApplier(isBeautyAdvisor())
                .setTeachingMode(teachingModeUsed)
                .send();
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            cameraCtrl.stopPreview();
        }
        dismissCallPanel();
        Log.d(TAG, "mParticipant.getAvatar(): " + otherSideInfo.getAvatar());
        new CallEndDialog.Builder(activity)
                .guest(meetingInfo.isGuest)
                .onClose(() -> finishConsult(0))
                .role(isBeautyAdvisor() ? 10001 : 10002)
                .callId(meetingInfo.getCallId())
                .brandId(meetingInfo.getConsultId())
                .accountId(meetingInfo.accountId)
                .accessToken(meetingInfo.accountToken)
                .freeMode(meetingInfo.isFreeMode)
                .avatar(otherSideInfo.getAvatar())
                .name(otherSideInfo.getName())
                .credit(credit, summary.getSpentFee())
                .duration(summary.getDuration())
                .startTime(meetingInfo.getStartTime())
                .show();
    }

    /**
     * A back target wins: the user page gets the end reason and cart data, plus the call and role
     * ids when the cart has products. Advisors go to the chat menu. Joined users go to calling
     * history, built locally for guests and from the first listed advisor otherwise; a failed
     * lookup and an unjoined user both return to the user page.
     */
    private void finishConsult(final int reason) {
        if (lifecycleGate.pass()) {
            if (ActivityHelper.hasBackTarget(activity)) {
                Intent intent = createUserIntent();
                intent.putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", reason);
                intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCart.hasNoProducts());
                if (!shoppingCart.hasNoProducts()) {
                    intent.putExtra("callId", meetingInfo.getCallId());
                    // baId and userId swap with the role so baId always names the advisor.
                    intent.putExtra("baId", String.valueOf(isBeautyAdvisor() ? meetingInfo.accountId : meetingInfo.getParticipantBcId()));
                    intent.putExtra("userId", String.valueOf(isBeautyAdvisor() ? meetingInfo.getParticipantBcId() : meetingInfo.accountId));
                }
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            if (isBeautyAdvisor()) {
                Intent intent = new Intent(activity, BAChatMenuActivity.class);
                intent.putExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT", reason);
                intent.putExtra("INTENT_KEY_LAST_CALL_ID", meetingInfo.getCallId());
                activity.startActivity(intent);
                activity.finish();
            } else {
                YMKOneToOneConsultationEvent.setSource(YMKOneToOneConsultationEvent.Source.AFTER_CALL.getName(), null);
                if (joined) {
                    if (meetingInfo.isGuest) {
                        openCallingHistory(DoNetworkUser.BAInfo.create(true, otherSideInfo.getUserId(), otherSideInfo.getAvatar(), otherSideInfo.getName()),
                                DoNetworkCall.CallHistory.createHistory(System.currentTimeMillis(), getProducts()), savedLooks);
                    } else {
                        activity.addDisposable(DoNetworkUser.listBAs(meetingInfo.accountId, 1, null, false)
                                .toSingle()
                                .map(result -> firstBaInfo(result))
                                .subscribe((Consumer<DoNetworkUser.BAInfo>) baInfo -> openCallingHistory(baInfo, null, null),
                                        (Consumer<Throwable>) throwable -> {
                                            Log.e(TAG, "Something wrong when listCalledBA at meeting finish", throwable);
                                            backToUserPage(reason);
                                        }));
                    }
                } else {
                    backToUserPage(reason);
                }
            }
        }
    }

    /**
     * Throws on a missing or empty list, which sends finishConsult to the user page.
     */
    private static DoNetworkUser.BAInfo firstBaInfo(DoNetworkUser.Result result) throws Exception {
        if (result == null || CollectionUtils.isEmpty((Collection) result.getResult())) {
            throw new IllegalArgumentException("The listCalledBA result is null or empty");
        }
        return (DoNetworkUser.BAInfo) ((List) result.getResult()).get(0);
    }

    /**
     * Clears the task through a blurred background activity showing the user's avatar, and once
     * this activity is destroyed starts a new caller meeting with the default brand.
     */
    private void switchToOtherBa() {
        UriBuilder uriBuilder = new UriBuilder("ymk://action_consult/brand_call_from_bc_brand?");
        uriBuilder.put("BrandId", meetingInfo.getDefaultBrandId());
        uriBuilder.put("BrandName", brandResult.getBrandInfo().getName());
        uriBuilder.put("BrandAvatar", brandResult.getBrandInfo().getAvatar());
        uriBuilder.put("IsFreeMode", Boolean.valueOf(meetingInfo.isFreeMode));
        uriBuilder.put("AccountId", Long.valueOf(meetingInfo.accountId));
        uriBuilder.put("DefaultBrandId", meetingInfo.getDefaultBrandId());
        uriBuilder.put("DisplayName", meetingInfo.displayName);
        // Start the new call once this activity is destroyed.
        Globals.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // Only this activity's destruction counts, and the callback unregisters itself so
                // it fires once. A fresh call id is fetched and a caller meeting for the default
                // brand starts from the current activity; the activity tracked as current at that
                // moment is then finished without a transition.
                if (destroyed == activity) {
                    Globals.getInstance().unregisterActivityLifecycleCallbacks(this);
                    DoNetworkCall.getCallId()
                            .toSingle()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<DoNetworkCall.GetCallIdResponse>) response -> {
                                MeetingInfo info = new MeetingInfo.Builder()
                                        .setCallId(response.getCallId())
                                        .setGuest(meetingInfo.isGuest)
                                        .setIsBusinessAccount(false)
                                        .setAccountId(meetingInfo.accountId)
                                        .setAccountToken(meetingInfo.accountToken)
                                        .setDisplayName(meetingInfo.displayName)
                                        .setConsultId(meetingInfo.getDefaultBrandId())
                                        .setCallType(0)
                                        .setAvatarName(brandResult.getBrandInfo().getName())
                                        .setAvatarUrl(brandResult.getBrandInfo().getAvatar())
                                        .setFreeMode(meetingInfo.isFreeMode)
                                        .build();
                                VideoConsultationUtility.enterMeeting(ActivityTracker.getCurrentActivity(), info, false);
                                Activity top = ActivityTracker.getCurrentActivity();
                                if (top != null) {
                                    top.overridePendingTransition(0, 0);
                                    top.finish();
                                }
                            }, LogErrorConsumer.INSTANCE);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        String userAvatarUrl = "";
        if (AccountManager.getUserInfo() != null && AccountManager.getUserInfo().avatarUrl != null) {
            userAvatarUrl = AccountManager.getUserInfo().avatarUrl.toString();
        }
        Log.d(TAG, "userAvatarUrl: " + userAvatarUrl);
        // CLEAR_TASK with NEW_TASK removes this activity from the task, which causes the
        // destruction the callback above waits for.
        Intent intent = new Intent(activity, DummyImageViewActivity.class)
                .putExtra("BACKGROUND_URL", userAvatarUrl)
                .putExtra("BACKGROUND_WITH_BLUR_EFFECT", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void backToUserPage(int reason) {
        Intent intent = new Intent(activity, VideoConsultationUserActivity.class);
        intent.putExtra("NO_SHOW_POU", true);
        intent.putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", reason);
        intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCart.hasNoSelectedProducts());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Advisor info goes as URL-encoded JSON; guest history, access token, call id and saved looks
     * are added only when a history is given. An encoding failure is logged and the intent is sent
     * without them. Back leads to the user page.
     */
    private void openCallingHistory(DoNetworkUser.BAInfo baInfo, DoNetworkCall.CallHistory history, ArrayList<String> looks) {
        Intent intent = new Intent(activity, CallingHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            ActivityHelper.putExtra(intent, "BAInfo", URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));
            if (history != null) {
                ActivityHelper.putExtra(intent, "GuestCallHistory", URLEncoder.encode(new Gson().toJson(history), "UTF-8"));
                ActivityHelper.putExtra(intent, "GuestAccessToken", meetingInfo.accountToken);
                ActivityHelper.putExtra(intent, "GuestCallId", meetingInfo.callId);
                if (!CollectionUtils.isEmpty((Collection) looks)) {
                    intent.putStringArrayListExtra("GuestSavedLook", looks);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "", e);
        }
        Intent backIntent = new Intent(PfCommon.getContext(), VideoConsultationUserActivity.class);
        backIntent.putExtra("NO_SHOW_POU", true);
        intent.putExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), backIntent);
        intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCart.hasNoSelectedProducts());
        intent.putExtra("BackActivity", AdvisorsFragment.Page.CALL_END.getName());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The camera controller can arrive after the join; the panel buttons and try-more hint are
     * restored then, unless the panel is hidden by settings.
     */
    @Override
    void onCameraCtrlReady(CameraCtrl cameraCtrl) {
        super.onCameraCtrlReady(cameraCtrl);
        cameraCtrl.showLiveButtons();
        if (!VideoConsultationUtility.getInstance().settings.isPanelHidden() && joined && !ended) {
            if (isBeautyAdvisor()) {
                showPanelButtons();
            }
            showTryMoreInvitation();
        }
    }

    /**
     * The intent extra holds the current teaching mode and isTeachingMode reads it back;
     * teachingModeUsed only ever turns true.
     */
    private void setTeachingModeExtra(boolean isTeachingMode) {
        if (isTeachingMode) {
            teachingModeUsed = true;
        }
        activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", isTeachingMode);
    }

    @Override
    public boolean isTeachingMode() {
        return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
    }

    @Override
    boolean isBeautyAdvisor() {
        // Advisor means a business account; without meeting info the side counts as a user.
        return meetingInfo != null && meetingInfo.isBusinessAccount;
    }

    /**
     * Order matters: an open web view hides every panel and wins; a user outside teaching mode
     * gets the normal controls back. Otherwise advisors see the live panel unless the panel button
     * is up, and users get the category panel alone for one category, the full live panel for
     * more, nothing for none.
     */
    private void updateTeachingMode(boolean isTeachingMode) {
        setTeachingModeExtra(isTeachingMode);
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            Log.w(TAG, "CameraCtrl instance is null!");
            return;
        }
        if (isWebViewOpen()) {
            topBar.hide();
            livePanel.hide();
            hideTeachingModeLabel();
            cameraCtrl.hidePanel();
            return;
        }
        if (!isTeachingMode && !isBeautyAdvisor()) {
            hideTeachingModeLabel();
            livePanel.hide();
            cameraCtrl.hidePanel();
            resetButtons();
            return;
        }
        teachingModeLabel.setText(Globals.getInstance().getString(R.string.teaching_mode));
        if (isBeautyAdvisor()) {
            if (panelButton.getVisibility() == View.VISIBLE) {
                livePanel.hide();
                cameraCtrl.hidePanel();
            } else {
                livePanel.show();
                Bundle extras = activity.getIntent().getExtras();
                boolean withoutBottomContainer = extras != null && extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);
                bottomContainer.setVisibility(withoutBottomContainer ? View.GONE : View.VISIBLE);
            }
        } else {
            topBar.hide();
            List<LiveCategoryCtrl.LiveCategory> categories = VideoConsultationUtility.getInstance().getLiveCategories();
            if (categories.isEmpty()) {
                livePanel.hide();
                cameraCtrl.hidePanel();
                return;
            }
            if (categories.size() == 1) {
                bottomContainer.setVisibility(View.INVISIBLE);
                categoryPanel.setVisibility(View.VISIBLE);
            } else {
                livePanel.show();
                cameraCtrl.showCategoryPanel();
            }
            // Users cannot close the panel while being taught.
            final View closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);
            if (closeButtonContainer != null) {
                closeButtonContainer.setVisibility(View.GONE);
            }
        }
        teachingModeLabel.setVisibility(isTeachingMode ? View.VISIBLE : View.GONE);
    }

    private void dismissTeachingModeDialog() {
        AlertDialog dialog = this.teachingModeDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.teachingModeDialog = null;
        }
    }

    /**
     * At most one dialog at a time; its dismiss listener clears the field so a later ENTER can
     * show it again.
     */
    private void showTeachingModeDialog() {
        if (teachingModeDialog != null) {
            return;
        }

        teachingModeDialog = new AlertDialog.Builder(activity)
                .setTitleRes(R.string.teaching_mode)
                .setMessageRes(R.string.user_enter_teaching_mode_prompt)
                .setPositiveButton(R.string.dialog_Ok, null)
                .setCanceledOnTouchOutside(false)
                .modal()
                .show();
        teachingModeDialog.setOnDismissListener(dialog -> teachingModeDialog = null);
    }

    /**
     * The preview is set to NORMAL before the web view opens; the open and the picture-in-picture
     * re-layout run on the main thread.
     */
    @Override
    void openWebView(String url) {
        switchPreview(PreviewStatus.NORMAL);
        PfCommon.runOnMainThread(() -> {
            VideoConsultationUIControl.super.openWebView(url);
            updatePreviewLayout();
        });
    }

    /**
     * Drag offsets from the web view session are reset so the picture-in-picture returns to its
     * constrained place.
     */
    @Override
    void closeWebView() {
        super.closeWebView();
        pipPreview.setTranslationX(0.0F);
        pipPreview.setTranslationY(0.0F);
        updatePreviewLayout();
    }

    /**
     * Web view: picture-in-picture at the bottom end. Several products: top end, below the name
     * space, with live views hidden. Otherwise top start with live views shown.
     */
    private void updatePreviewLayout() {
        if (isWebViewOpen()) {
            previewLayoutHelper.clearConstraints();
        } else if (isMultiProduct) {
            previewLayoutHelper.alignEnd();
        } else {
            previewLayoutHelper.alignStart();
        }
    }

    /**
     * Hides the live panel and restores the buttons; the button layout is left alone while the web
     * view is open.
     */
    private void restoreControls() {
        livePanel.setVisibility(View.INVISIBLE);
        if (!isWebViewOpen()) {
            resetButtons();
        }
        updatePanelDismissArea();
        updateHangUpButton();
        updateFlipCameraButton();
    }

    private boolean isMicrophoneButtonVisible() {
        return microphoneButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Hang-up shows only in a call, with the microphone button hidden, no web view and a single
     * product.
     */
    private void updateHangUpButton() {
        hangUpButton.setVisibility(!isMicrophoneButtonVisible() && !isWebViewOpen() && !isMultiProduct && !ended && joined
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Flip camera needs a user in a call with the preview not SWITCHED, the webcam on, the
     * microphone button hidden and no web view.
     */
    private void updateFlipCameraButton() {
        flipCameraButton.setVisibility(!isMicrophoneButtonVisible() && previewStatus != PreviewStatus.SWITCHED && !isBeautyAdvisor()
                && !isWebViewOpen() && !ended && joined && rtcController.isWebcamEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * After an effect applies, the top bar and try-more hint hide and the dependent buttons are
     * recomputed.
     */
    @Override
    void onEffectApplied() {
        super.onEffectApplied();
        topBar.hide();
        updatePanelDismissArea();
        updateHangUpButton();
        updateFlipCameraButton();
        // clear invitation.
        tryMoreInvitation.clearAnimation();
        tryMoreInvitation.setVisibility(View.GONE);
    }

    /**
     * While the gate passes, back is always consumed: before joining it does nothing; after, it
     * goes back in web history, closes the web view, closes the find-SKU view, or asks to leave,
     * in that order.
     */
    @Override
    public boolean onBackPressed() {
        if (lifecycleGate.pass()) {
            if (!joined) {
                return true;
            }
            if (isWebViewOpen()) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeWebView();
                }
                return true;
            }
            if (closeFindSku()) {
                return true;
            }
            confirmLeave(() -> leaveConsult(0, "UserClose"));
            return true;
        }
        return false;
    }

    /**
     * Any failure while building the event, such as missing participant info, is logged and
     * dropped.
     */
    @Override
    public void onCartClicked() {
        try {
            new YMKOneToOneDuringTheCallEvent.DuringTheCallBuilder(YMKOneToOneDuringTheCallEvent.Operation.CART)
                    .setCallerBcId(String.valueOf(isBeautyAdvisor() ? otherSideInfo.getUserId() : meetingInfo.accountId))
                    .setBaId(String.valueOf(isBeautyAdvisor() ? meetingInfo.accountId : otherSideInfo.getUserId()))
                    .setCallingId(meetingInfo.getCallId())
                    .setBrandId(meetingInfo.getConsultId())
                    .setApplier(isBeautyAdvisor())
                    .send();
        } catch (Throwable tr) {
            Log.e(TAG, "" + tr);
        }
    }

    /**
     * Needs the camera controller. On success the toast and the server update follow the reported
     * state, while the button and indicators follow the requested one; errors only show a toast.
     */
    private void setMicrophoneEnabled(final boolean enable) {
        if (cameraCtrlRef.get() == null) {
            return;
        }
        rtcController.setMicrophoneEnabled(enable, new CallbackDispatcher<Boolean, Void>() {
            @Override
            public void onSuccess(Boolean result) {
                onMicrophoneChanged(result);
            }

            @Override
            public void onError(Void result) {
                showToast(R.string.more_error);
            }

            private void onMicrophoneChanged(Boolean enabled) {
                if (!enabled) {
                    showToast(R.string.microphone_muted);
                } else {
                    showToast(R.string.microphone_unmuted);
                }
                microphoneButton.setActivated(!enable);
                updateMediaIndicators(rtcController.isWebcamEnabled(), enable, otherSideStatus);
                FutureUtils.attach(getState().updateMedia(rtcController.isWebcamEnabled(), enabled.booleanValue()),
                        new FutureCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                VideoConsultationUtility.Logger2.logInfo(TAG, "updateMedia fail at setMicrophoneEnabled: " + t);
                            }
                        });
            }
        });
    }

    /**
     * On success re-applies the current preview layout with the new camera flag, starts or stops
     * the local camera preview, greys out and disables the effect button when off, and reports the
     * new media state to the server.
     */
    private void setCameraEnabled(boolean enable) {
        final CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            return;
        }
        rtcController.setWebcamEnabled(enable, new CallbackDispatcher<Boolean, Void>() {
            @Override
            public void onSuccess(Boolean result) {
                onCameraChanged(result);
            }

            @Override
            public void onError(Void result) {
                showToast(R.string.more_error);
            }

            private void onCameraChanged(Boolean enabled) {
                switchPreview(previewStatus, enabled.booleanValue());
                cameraButton.setActivated(!enabled);
                if (enabled) {
                    cameraCtrl.startPreview();
                } else {
                    cameraCtrl.stopPreview();
                }
                updateEffectButton(enabled);
                FutureUtils.attach(getState().updateMedia(enabled.booleanValue(), rtcController.isMicrophoneEnabled()),
                        new FutureCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                DoNetworkManager.getLogger().logError(TAG, "[onFailure]updateMedia:" + t);
                            }
                        });
            }

            private void updateEffectButton(Boolean enabled) {
                effectButton.setClickable(enabled);
                if (enabled) {
                    effectButton.setColorFilter(null);
                } else {
                    effectButton.setColorFilter(Color.GRAY);
                }
            }
        });
    }

    @Override
    void applyConsultEffects() {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            return;
        }
        // The consultation's makeup state is the current registry; its style is the look it wears.
        final MakeupCameraController controller = cameraCtrl.getCameraConfig();
        // A look with a GUID is applied whole and the method returns.
        final YMKPrimitiveData.PrimitiveResult look = BeautyRegistry.getCurrent().getStyle();
        if (look != YMKPrimitiveData.PrimitiveResult.NONE && !TextUtils.isEmpty(look.getGuid())) {
            // As the camera applies a look: the look's configuration is built, then applied.
            FutureUtils.attach(BasePanelFragment.applyLook(controller.getEffectCtrl().newConfigurationBuilder(), look),
                    new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
                        @Override
                        public void onSuccess(ApplyEffectCtrl.EffectConfiguration effect) {
                            controller.applyEffect(effect);
                        }
                    });
            return;
        }
        // Without a look, every feature except the excluded ones is built and applied.
        final List<BeautyMode> consultFeatures = new ArrayList<>(ApplyEffectCtrl.ALL_FEATURES);
        consultFeatures.removeAll(ApplyEffectCtrl.EXCLUDED_FEATURES);
        controller.applyEffect(controller.getEffectCtrl().buildMakeupConfiguration(consultFeatures));
    }

    /**
     * Hides all indicators; callers redraw them through updateMediaIndicators.
     */
    private void resetMediaIndicators() {
        primaryCameraOffView.setVisibility(View.GONE);
        secondaryCameraOffView.setVisibility(View.INVISIBLE);
        placeholderMutedIcon.setVisibility(View.GONE);
        mutedIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the status for later redraws and reads the other side's video and audio from its
     * stream mask. SWITCHED: the primary camera-off view is the other side's, the secondary is
     * local, and mute icons follow the local microphone; NORMAL reverses this. A muted side with
     * its camera off gets the placeholder icon, otherwise the small one. Example: NORMAL with the
     * other side muted and camera off shows the secondary camera-off view and the placeholder
     * icon.
     */
    private void updateMediaIndicators(boolean cameraEnabled, boolean microphoneEnabled, DoNetworkCall.CallStatusParticipant status) {
        this.otherSideStatus = status;
        boolean otherCameraEnabled = status != null && MeetingStates.hasVideo(status.getStreamMask());
        boolean otherMicrophoneEnabled = status != null && MeetingStates.hasAudio(status.getStreamMask());
        bothCamerasOff = !(otherCameraEnabled || cameraEnabled);
        updateNameVisibility();
        switch (previewStatus) {
            case SWITCHED:
                primaryCameraOffView.setVisibility(otherCameraEnabled ? View.GONE : View.VISIBLE);
                secondaryCameraOffView.setVisibility(cameraEnabled ? View.INVISIBLE : View.VISIBLE);
                placeholderMutedIcon.setVisibility(View.GONE);
                mutedIcon.setVisibility(View.INVISIBLE);
                if (!microphoneEnabled) {
                    placeholderMutedIcon.setVisibility(!cameraEnabled ? View.VISIBLE : View.GONE);
                    mutedIcon.setVisibility(!cameraEnabled ? View.INVISIBLE : View.VISIBLE);
                }
                break;
            case NORMAL:
                primaryCameraOffView.setVisibility(cameraEnabled ? View.GONE : View.VISIBLE);
                secondaryCameraOffView.setVisibility(otherCameraEnabled ? View.INVISIBLE : View.VISIBLE);
                placeholderMutedIcon.setVisibility(View.GONE);
                mutedIcon.setVisibility(View.INVISIBLE);
                if (!otherMicrophoneEnabled) {
                    placeholderMutedIcon.setVisibility(!otherCameraEnabled ? View.VISIBLE : View.GONE);
                    mutedIcon.setVisibility(!otherCameraEnabled ? View.INVISIBLE : View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns early when the views are already in the normal layout. Otherwise the switched layout
     * is emptied first, since addView rejects a view that still has a parent, and the add is
     * posted.
     */
    private void moveIndicatorsToNormalLayout() {
        if (primaryCameraOffView.getParent() == normalIndicatorLayout) {
            return;
        }

        switchedIndicatorLayout.removeAllViews();
        postLayoutChange(normalLayoutRunnable);
    }

    private void moveIndicatorsToSwitchedLayout() {
        if (primaryCameraOffView.getParent() == switchedIndicatorLayout) {
            return;
        }

        normalIndicatorLayout.removeAllViews();
        postLayoutChange(switchedLayoutRunnable);
    }

    /**
     * Cancels both pending moves before posting the new one, so quick swaps end in the last
     * requested layout.
     */
    private void postLayoutChange(Runnable pendingRunnable) {
        PfCommon.removeFromMainThread(normalLayoutRunnable);
        PfCommon.removeFromMainThread(switchedLayoutRunnable);
        PfCommon.runOnMainThread(pendingRunnable);
    }

    /**
     * Keeps the current webcam state.
     */
    private void switchPreview(PreviewStatus status) {
        switchPreview(status, rtcController.isWebcamEnabled());
    }

    /**
     * Without the camera controller nothing changes, not even previewStatus. SWITCHED swaps only
     * while isPrimarySelected is true and NORMAL only while it is false; a swap hides the GL
     * surface, changes the route, applies the layout after 100 ms and moves the indicators.
     * Otherwise only the indicators are redrawn.
     */
    private void switchPreview(PreviewStatus status, boolean cameraEnabled) {
        if (cameraCtrlRef.get() == null) {
            return;
        }

        this.previewStatus = status;

        resetMediaIndicators();

        switch (this.previewStatus) {
            case SWITCHED:
                if (rtcController.isPrimarySelected()) {
                    surfaceSizeWaiter.hide();
                    rtcController.routeToSurfacePanel();
                    PfCommon.postToMainThreadDelayed(this::applySwitchedPreview, 100L);
                    moveIndicatorsToSwitchedLayout();
                } else {
                    updateMediaIndicators(cameraEnabled, rtcController.isMicrophoneEnabled(), otherSideStatus);
                }
                cameraOffText.setText(String.format(Globals.getInstance().getString(R.string.others_camera_is_off), getOtherSideName()));
                break;
            case NORMAL:
                if (!rtcController.isPrimarySelected()) {
                    surfaceSizeWaiter.hide();
                    PfCommon.postToMainThreadDelayed(this::applyNormalPreview, 100L);
                    moveIndicatorsToNormalLayout();
                } else {
                    updateMediaIndicators(cameraEnabled, rtcController.isMicrophoneEnabled(), otherSideStatus);
                }
                cameraOffText.setText(R.string.your_camera_is_off);
                break;
            default:
                break;
        }
        updateFlipCameraButton();
    }

    /**
     * Full-size camera container; the surface reappears on a frame exactly as wide as the screen,
     * or after the timeout.
     */
    private void applyNormalPreview() {
        resetCameraPreviewLayout();
        surfaceSizeWaiter.waitFor(streamSize.sizes(), true);
        rtcController.routeToTexturePanel();
        pipPreview.setBackgroundResource(R.drawable.img_1to1_consult_shadow);
        normalModeMask.setAlpha(1.0F);
        switchedModeMask.setAlpha(0.0F);
        pipDecoration.setVisibility(View.VISIBLE);
    }

    /**
     * Camera container over the picture-in-picture; the surface reappears on a frame of any other
     * width, or after the timeout.
     */
    private void applySwitchedPreview() {
        attachCameraPreviewToPip();
        surfaceSizeWaiter.waitFor(streamSize.sizes(), false);
        pipPreview.setBackground(null);
        normalModeMask.setAlpha(0.0F);
        switchedModeMask.setAlpha(1.0F);
        pipDecoration.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes attachCameraPreviewToPip, including its layout listener.
     */
    private void resetCameraPreviewLayout() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cameraPreviewContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        cameraPreviewContainer.setLayoutParams(layoutParams);
        cameraPreviewContainer.setBackground(null);
        cameraPreviewContainer.setPadding(0, 0, 0, 0);
        pipPreview.removeOnLayoutChangeListener(layoutChangeListener);
    }

    private void attachCameraPreviewToPip() {
        syncCameraPreviewToPip();
        cameraPreviewContainer.setBackgroundResource(R.drawable.img_1to1_consult_shadow);
        pipPreview.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Width, height and top-left margins are copied from pipPreview; its translation is not.
     */
    private void syncCameraPreviewToPip() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cameraPreviewContainer.getLayoutParams();
        layoutParams.width = pipPreview.getWidth();
        layoutParams.height = pipPreview.getHeight();
        layoutParams.topMargin = pipPreview.getTop();
        layoutParams.leftMargin = pipPreview.getLeft();
        cameraPreviewContainer.setLayoutParams(layoutParams);
    }

    /**
     * Advisors prefer the caller name from the meeting info; otherwise the shown name is used.
     */
    private CharSequence getOtherSideName() {
        if (isBeautyAdvisor() && !TextUtils.isEmpty(meetingInfo.callerName)) {
            return meetingInfo.callerName;
        }
        return otherSideNameText.getText();
    }

    private void hideTeachingModeLabel() {
        teachingModeLabel.setVisibility(View.GONE);
    }

    /**
     * Camera frames are rendered and streamed through the RTC controller's filters.
     */
    @Override
    com.torletro.clgpuimage.BaseGLFilter getFilter() {
        return rtcController.getRendererFilter();
    }

    @Override
    com.torletro.clgpuimage.FilterRenderer.FrameReadyListener<? super com.torletro.clgpuimage.FilterRenderer.YuvFrame> getFrameListener() {
        return rtcController.getStreamingFilter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // RTC views are set up on every start; onDestroy tears them down.
        rtcController.setUpViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends any media update deferred during pause.
        applyPendingMedia();
    }

    /**
     * Sends the deferred camera and microphone state with its callback, stopping the local preview
     * if the camera was off. The pending request is cleared even without a camera controller, in
     * which case it is dropped.
     */
    private void applyPendingMedia() {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (hasPendingMedia && pendingMedia != null && cameraCtrl != null) {
            ListenableFuture<Integer> future = getState().updateMedia(pendingMedia.cameraEnabled, pendingMedia.microphoneEnabled);
            if (pendingMedia.callback != null) {
                FutureUtils.attach(future, pendingMedia.callback);
            }
            if (!pendingMedia.cameraEnabled) {
                cameraCtrl.stopPreview();
            }
        }
        pendingMedia = null;
        hasPendingMedia = false;
    }

    /**
     * Only during a call: the current media state is saved and the server is told the camera is
     * off until resume.
     */
    @Override
    public void onPause() {
        if (joined) {
            deferMediaUpdate(rtcController.isWebcamEnabled(), rtcController.isMicrophoneEnabled(), null);
        }
        super.onPause();
    }

    /**
     * Replaces any earlier pending request. The immediate update reports the camera off with the
     * live microphone state. Example: camera on and microphone off at pause sends (off, off) now
     * and (on, off) on resume.
     */
    private void deferMediaUpdate(boolean cameraEnabled, boolean microphoneEnabled, FutureCallback<Integer> callback) {
        hasPendingMedia = true;
        this.pendingMedia = new PendingMedia();
        PendingMedia media = this.pendingMedia;
        media.cameraEnabled = cameraEnabled;
        media.microphoneEnabled = microphoneEnabled;
        media.callback = callback;
        getState().updateMedia(false, rtcController.isMicrophoneEnabled());
    }

    /**
     * Phone watching stops first, then the state is force-disposed and messaging torn down before
     * the views, panel and audio go.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterPhoneListener();
        leaveState(true);
        messageHelper.stop();
        unregisterMessageListener(MakeupStateMessage.class, messageListener);
        LiveMakeupDataBuilder.retainCurrentSession();
        rtcController.tearDownViews();
        dismissCallPanel();
        stopAudio();
        super.onDestroy();
    }

    /**
     * Camera pause and resume map to stopping and starting the outgoing stream.
     */
    @Override
    void resumeCamera() {
        rtcController.startStreaming();
    }

    @Override
    void pauseCamera() {
        rtcController.stopStreaming();
    }

    /**
     * Dismisses the panel and falls back to EMPTY, so later calls on callPanel go to EMPTY.
     */
    private void dismissCallPanel() {
        callPanel.onDismiss();
        callPanel = PhoneCallPanelDialog.EMPTY;
    }

    private void startAudio() {
        RTCAudioManager manager = this.audioManager;
        if (manager == null) {
            return;
        }
        manager.start();
    }

    /**
     * Stops audio once; clearing the field makes later stop and start calls do nothing.
     */
    private void stopAudio() {
        RTCAudioManager manager = this.audioManager;
        if (manager != null) {
            manager.stop();
            this.audioManager = null;
        }
    }

    /**
     * Several products means no patches and more than one pattern. Example: patchCount 0 with 3
     * patterns is multi-product; patchCount 2 is not.
     */
    public void onSkuChanged(SkuUnit2 sku, int patchCount) {
        isMultiProduct = patchCount == 0 && sku.getPatterns().size() > 1;
        updatePreviewLayout();
    }

    /**
     * The first readiness starts the consult; later ones, after a reconnect, go to the current
     * state, where JoinedState and TransferCallState wait for new credentials.
     */
    @Override
    public void onRtcReady(String nsp, String token) {
        Log.d(TAG, "onRtcReady");
        if (getState() == MeetingStates.initialState) {
            startConsult(meetingInfo.callType, nsp, token);
        } else {
            getState().handleRtcReady(nsp, token);
        }
    }

    /**
     * Emits on every streaming start; each waiting chain takes what it needs.
     */
    @Override
    public void onStreamingReady() {
        Log.d(TAG, "onStreamingReady");
        streamingReadySubject.onNext(Boolean.TRUE);
    }

    @Override
    public void onLowBandwidth() {
        Log.d(TAG, "onLowBandwidth");
        showToast(R.string.poor_connection);
    }

    /**
     * Error -20 logs network diagnostics on an io thread and, unless a rejoin is already planned,
     * snapshots the camera and microphone, stops streaming and plans a rejoin that restores them.
     * Every error then goes to the current state.
     */
    @Override
    public void onRtcError(int ret, String errorMsg) {
        VideoConsultationUtility.Logger2.logInfo(TAG, "onRtcError:" + errorMsg + "(" + ret + ")");
        Toasts.showDebug("onRtcError:" + errorMsg + "(" + ret + ")");
        if (ret == -20) {
            // Log ping and connectivity results off the main thread.
            Completable.fromAction((Action) () -> {
                pingNetworkLog();
                logConnectivity();
            })
                    .doOnError((Consumer<Throwable>) throwable -> DoNetworkManager.getLogger().logError(TAG, "ping log fail" + throwable))
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe();
            // Identity check: a plan already waiting is kept, so a second -20 does not overwrite
            // the first snapshot.
            if (rejoinSettings == idleRejoinSettings) {
                final boolean isCameraEnabled = rtcController.isWebcamEnabled();
                final boolean isMicrophoneEnabled = rtcController.isMicrophoneEnabled();
                rtcController.stopStreaming();
                rejoinSettings = new RejoinSettings(isCameraEnabled, isMicrophoneEnabled,
                        () -> restoreMedia(isCameraEnabled, isMicrophoneEnabled));
            }
        }
        getState().handleRtcError(ret);
    }

    /**
     * Restores the pre-error media after a rejoin: a camera that was on restarts streaming, one
     * that was off is turned off again, and a muted microphone is muted again. TRUE lets the
     * rejoin chain finish.
     */
    private Boolean restoreMedia(boolean cameraEnabled, boolean microphoneEnabled) throws Exception {
        if (cameraEnabled) {
            rtcController.startStreaming();
        } else {
            setCameraEnabled(false);
        }
        if (!microphoneEnabled) {
            setMicrophoneEnabled(false);
        }
        return Boolean.TRUE;
    }

    @Override
    public void onStatInfo(Map<String, Integer> statInfo) {
        Log.v(TAG, "onStatInfo:" + statInfo);
    }

    /**
     * Adapts the camera frame rate to quality data only when the test configuration enables it.
     */
    @Override
    public void onQosInfo(Map<String, Integer> qosInfo) {
        Log.v(TAG, "onQosInfo:" + qosInfo);
        if (TestConfigHelper.getInstance().isEnableAdaptiveCameraFpsByQvi()) {
            applyQvi(qosInfo);
        }
    }

    /**
     * Sends three pings to a fixed host with errors merged into the output, reads all of it and
     * logs it; the process is destroyed whatever happens.
     */
    private static void pingNetworkLog() {
        try {
            DoNetworkManager.getLogger().logInfo(TAG, "start ping");
            Process process = new ProcessBuilder().command("/system/bin/ping", "-c 3", "8.8.8.8")
                    .redirectErrorStream(true).start();
            try {
                StringBuilder builder = new StringBuilder();
                InputStream inputStream = process.getInputStream();
                while (true) {
                    int data = inputStream.read();
                    if (data == -1) {
                        break;
                    }
                    builder.append((char) data);
                }
                inputStream.close();
                Log.d(TAG, "[pingNetworkLog] result :" + builder);
                DoNetworkManager.getLogger().logInfo(TAG, "[pingNetworkLog] result:" + builder);
            } catch (Exception e) {
                DoNetworkManager.getLogger().logError(TAG, "[pingNetworkLog] fail" + e);
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            DoNetworkManager.getLogger().logError(TAG, "[pingNetworkLog] fail" + e);
        }
    }

    /**
     * Logs the active network, or a failure line when there is none.
     */
    private void logConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                VideoConsultationUtility.Logger2.logInfo(TAG, "[connectivityManagerLogger] " + info);
                return;
            }
        }
        VideoConsultationUtility.Logger2.logInfo(TAG, "[connectivityManagerLogger] Log failed.");
    }

    /**
     * Maps the qvi value to a frame rate. Example: 400 gives 15 fps; 250 matches nothing and falls
     * back to the default 20 fps; no qvi key changes nothing.
     */
    private void applyQvi(Map<String, Integer> qosInfo) {
        Integer index = qosInfo.get("qvi");
        if (index != null) {
            QVI qvi = QVI.fromIndex(index);
            Log.d(TAG, "QVI index=" + index + ", fps=" + qvi.fps);
            CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl != null) {
                cameraCtrl.setFrameRate(qvi.fps);
            }
        }
    }

    @Override
    void onVideoSizeChanged(int videoWidth, int videoHeight) {
        streamSize.update(videoWidth, videoHeight);
    }

    private void registerPhoneListener() {
        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneListener() {
        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Shows at most one error dialog for the life of this object, since the field is not cleared
     * on dismiss; OK leaves with the given reason.
     */
    private void showErrorDialog(CharSequence errorMessage, final int reason) {
        if (errorDialog == null && lifecycleGate.pass()) {
            errorDialog = new AlertDialog.Builder(activity)
                    .simple()
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                        AlertDialog shown = this.errorDialog;
                        if (shown != null && shown.isShowing()) {
                            this.errorDialog.dismiss();
                        }
                        leaveConsult(reason, "AppClose");
                    })
                    .modal()
                    .show();
            errorDialog.setCancelable(false);
        }
    }

    /**
     * Reported only while the product list is visible.
     */
    @Override
    public void onProductListShown() {
        if (productListView != null && productListView.getVisibility() == View.VISIBLE) {
            new YMKOneToOneProductList.ProductListBuilder()
                    .runSafely(event -> {
                        event.baId = String.valueOf(getBaId());
                        event.brandId = meetingInfo.getConsultId();
                        event.callingId = meetingInfo.getCallId();
                        event.callerBcId = String.valueOf(meetingInfo.accountId);
                        event.applier = meetingInfo.isBusinessAccount;
                    })
                    .send(YMKOneToOneProductList.Operation.SHOW);
        }
    }

    @Override
    public void onAddToCart(final String productId) {
        new YMKOneToOneProductList.ProductListBuilder()
                .runSafely(event -> {
                    event.baId = String.valueOf(getBaId());
                    event.brandId = meetingInfo.getConsultId();
                    event.callingId = meetingInfo.getCallId();
                    event.callerBcId = String.valueOf(meetingInfo.accountId);
                    event.productId = productId;
                    event.applier = meetingInfo.isBusinessAccount;
                })
                .send(YMKOneToOneProductList.Operation.ADD_CART);
    }

    @Override
    public void onProductShown(final String productId) {
        new YMKOneToOneProductList.ProductListBuilder()
                .runSafely(event -> {
                    event.baId = String.valueOf(getBaId());
                    event.brandId = meetingInfo.getConsultId();
                    event.callingId = meetingInfo.getCallId();
                    event.callerBcId = String.valueOf(meetingInfo.accountId);
                    event.productId = productId;
                    event.applier = meetingInfo.isBusinessAccount;
                })
                .send(YMKOneToOneProductList.Operation.PRODUCT_SHOW);
    }

    @Override
    long getBaId() {
        // The advisor's id: this side's for advisors, the other side's for users.
        return isBeautyAdvisor() ? meetingInfo.accountId : meetingInfo.getParticipantBcId();
    }

    @Override
    public boolean isPreviewOnly() {
        return false;
    }

    /**
     * Quality index to camera frame rate table; fromIndex needs an exact index and otherwise
     * returns DEFAULT, the highest rate of 20 fps.
     */
    public enum QVI {
        I_100(100, 5),
        I_200(200, 10),
        I_300(300, 10),
        I_400(400, 15),
        I_500(500, 15),
        I_600(600, 20);

        public static final QVI DEFAULT = QVI.I_600;
        final int index;
        final int fps;

        QVI(int index, int fps) {
            this.index = index;
            this.fps = fps;
        }

        static QVI fromIndex(int index) {
            for (QVI qvi : values()) {
                if (qvi.index == index) {
                    return qvi;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Holds the controller weakly, so the telephony registration does not keep it reachable. Going
     * off-hook, when a phone call is answered or dialled, stops audio and leaves with reason 801;
     * other call states are ignored.
     */
    private static class CallStateListener extends PhoneStateListener {
        private final WeakReference<VideoConsultationUIControl> controlRef;

        private CallStateListener(VideoConsultationUIControl control) {
            controlRef = new WeakReference<>(control);
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            VideoConsultationUIControl control = controlRef.get();
            if (control == null) {
                return;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                DoNetworkManager.getLogger().logInfo(TAG, "[onCallStateChanged] receive a real phone call, leave consult!");
                Toasts.showDebug("Leave consult, because receive a real phone call");
                control.stopAudio();
                control.leaveConsult(801, "AppClose");
            }
        }
    }

    /**
     * Hides the GL camera surface by alpha while the route changes and shows it again once a
     * suitable frame size arrives, or after two seconds.
     */
    private static final class SurfaceSizeWaiter {
        /**
         * Size emitted when the two-second timer wins.
         */
        private final Size timeoutSize = new Size(-1, -1);
        /**
         * Starts disposed so the first waitFor can dispose it without a check.
         */
        private Disposable disposable = Disposables.disposed();
        private final GLSurfaceView surfaceView;
        private final int screenWidth;

        SurfaceSizeWaiter(GLSurfaceView glSurfaceView) {
            surfaceView = glSurfaceView;
            screenWidth = PfCommon.getContext().getResources().getDisplayMetrics().widthPixels;
        }

        // Shows the surface once a frame of the expected size arrives, or after two seconds.
        void waitFor(Observable<Size> sizes, boolean largeView) {
            // Each wait cancels the previous one. ambWith keeps whichever source emits first: a
            // matching size or the timer.
            disposable.dispose();
            disposable = sizes
                    .filter((Predicate<Size>) size -> matches(largeView, size))
                    .take(1L)
                    .ambWith(Observable.timer(2L, TimeUnit.SECONDS).map(tick -> timeoutSize))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::showAfterNextFrame)
                    .subscribeWith(RxConsumers.of(size -> showAfterNextFrame()));
        }

        /**
         * The large view wants a frame as wide as the screen, the small view any other width.
         * Example, screen 1080 wide: 1080x1920 fits large, 360x640 fits small.
         */
        private boolean matches(boolean largeView, Size size) throws Exception {
            return largeView && size.getWidth() == screenWidth || !largeView && size.getWidth() != screenWidth;
        }

        /**
         * The alpha change is queued on the GL thread first, so it waits for rendering work queued
         * before it, and then runs on the main thread.
         */
        private void showAfterNextFrame() {
            surfaceView.queueEvent(() -> PfCommon.runOnMainThread(() -> surfaceView.setAlpha(1.0F)));
        }

        void hide() {
            surfaceView.setAlpha(0.0F);
        }
    }

    /**
     * Emits a size only when it changes; the serialized subject orders onNext calls made from
     * several threads.
     */
    private static final class StreamSizeHolder {
        private volatile int width;
        private volatile int height;
        private final Subject<Size> sizeSubject = PublishSubject.<Size>create().toSerialized();

        /**
         * Example: 640x480 twice emits once; 480x640 afterwards emits again.
         */
        void update(int width, int height) {
            if (this.width != width || this.height != height) {
                this.width = width;
                this.height = height;
                sizeSubject.onNext(new Size(width, height));
            }
        }

        Observable<Size> sizes() {
            return sizeSubject;
        }
    }

    /**
     * Moves pipPreview by rewriting its ConstraintLayout constraints, where -1 means unset and 0
     * means the parent.
     */
    final class PreviewLayoutHelper {
        /**
         * Below the name space, against the parent's start, with live views shown.
         */
        void alignStart() {
            ConstraintLayout.LayoutParams layoutParams = getLayoutParams();
            layoutParams.topToBottom = R.id.top_others_name_align_space;
            layoutParams.startToStart = 0;
            layoutParams.endToEnd = -1;
            layoutParams.bottomToBottom = -1;
            pipPreview.setLayoutParams(layoutParams);
            setLiveViewsVisible(true);
        }

        /**
         * Below the name space, against the parent's end, with live views hidden.
         */
        void alignEnd() {
            ConstraintLayout.LayoutParams layoutParams = getLayoutParams();
            layoutParams.topToBottom = R.id.top_others_name_align_space;
            layoutParams.startToStart = -1;
            layoutParams.endToEnd = 0;
            layoutParams.bottomToBottom = -1;
            pipPreview.setLayoutParams(layoutParams);
            setLiveViewsVisible(false);
        }

        /**
         * Bottom-end corner of the parent, used while the web view is open.
         */
        void clearConstraints() {
            ConstraintLayout.LayoutParams layoutParams = getLayoutParams();
            layoutParams.topToBottom = -1;
            layoutParams.startToStart = -1;
            layoutParams.endToEnd = 0;
            layoutParams.bottomToBottom = 0;
            pipPreview.setLayoutParams(layoutParams);
        }

        private ConstraintLayout.LayoutParams getLayoutParams() {
            return (ConstraintLayout.LayoutParams) pipPreview.getLayoutParams();
        }
    }

    /**
     * Media state waiting for onResume, with an optional callback for the server reply.
     */
    private static class PendingMedia {
        boolean cameraEnabled;
        boolean microphoneEnabled;
        FutureCallback<Integer> callback;
    }

    /**
     * The logged operation reads the webcam state right after the toggle request: TURN_ON_CAM when
     * it reads as off.
     */
    private class CameraToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setCameraEnabled(!rtcController.isWebcamEnabled());
            logDuringCallEvent(!rtcController.isWebcamEnabled() ? YMKOneToOneDuringTheCallEvent.Operation.TURN_ON_CAM
                    : YMKOneToOneDuringTheCallEvent.Operation.TURN_OFF_CAM);
        }
    }

    /**
     * Tapping the picture-in-picture closes an open web view; otherwise it toggles the preview.
     */
    private class PreviewSwitchClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            logDuringCallEvent(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_PIP);
            if (isWebViewOpen()) {
                closeWebView();
                return;
            }
            switchPreview(previewStatus.next());
        }
    }

    /**
     * Two-state toggle; next flips between the states.
     */
    private enum PreviewStatus {
        NORMAL {
            @Override
            PreviewStatus next() {
                return SWITCHED;
            }
        },
        SWITCHED {
            @Override
            PreviewStatus next() {
                return NORMAL;
            }
        };

        abstract PreviewStatus next();
    }

    /**
     * The logged operation reads the microphone state right after the toggle request: UNMUTE when
     * it reads as off.
     */
    private class MicToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setMicrophoneEnabled(!rtcController.isMicrophoneEnabled());
            logDuringCallEvent(!rtcController.isMicrophoneEnabled() ? YMKOneToOneDuringTheCallEvent.Operation.UNMUTE
                    : YMKOneToOneDuringTheCallEvent.Operation.MUTE);
        }
    }

    /**
     * Opens both panels, then puts an advisor in teaching mode into SWITCHED and everyone else
     * into NORMAL.
     */
    private class PanelClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }
            logDuringCallEvent(YMKOneToOneDuringTheCallEvent.Operation.PANEL);
            openPanel();
            cameraCtrl.openPanel();
            if (isBeautyAdvisor() && isTeachingMode()) {
                switchPreview(PreviewStatus.SWITCHED);
            } else {
                switchPreview(PreviewStatus.NORMAL);
            }
        }
    }

    /**
     * Closes the find-SKU view first; otherwise an advisor with the category panel up restores the
     * controls only when the close button container is missing or hidden.
     */
    private class LivePanelCloseClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (closeFindSku()) {
                return;
            }
            if (isBeautyAdvisor() && categoryPanel.getVisibility() == View.VISIBLE) {
                final View closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);
                if (closeButtonContainer == null || closeButtonContainer.getVisibility() != View.VISIBLE) {
                    restoreControls();
                }
            }
        }
    }

    /**
     * Leaves at once with reason 0.
     */
    private class DeclineClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            VideoConsultationUtility.Logger2.logInfo(TAG, "OnDeclineButtonClick clicked");
            leaveConsult(0, "UserClose");
        }
    }

    /**
     * Media snapshot taken at the RTC error, plus the action run after the rejoin's media update.
     */
    private static class RejoinSettings {
        private final boolean cameraEnabled;
        private final boolean microphoneEnabled;
        private final Callable<Boolean> rejoinAction;

        RejoinSettings(boolean cameraEnabled, boolean microphoneEnabled, Callable<Boolean> rejoinAction) {
            this.cameraEnabled = cameraEnabled;
            this.microphoneEnabled = microphoneEnabled;
            this.rejoinAction = rejoinAction;
        }
    }

    /**
     * End of the state chain: both ways of advancing fail.
     */
    private static class CompleteState extends MeetingStates.BaseState {
        CompleteState(MeetingStates.CallInfo callInfo) {
            super(callInfo);
        }

        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            return Futures.immediateFailedFuture(new IllegalStateException("CompleteState cannot go next"));
        }

        @Override
        protected MeetingStates.State createNextState() {
            throw new IllegalStateException("CompleteState cannot go next");
        }

        @Override
        protected String stateName() {
            return "[CompleteState]";
        }
    }

    /**
     * In-call state: polls the call status, sends heartbeats when polls are sparse, fetches the
     * other side's info and, after RTC error -20, rejoins the call. Its constructor also feeds
     * stateSubject for the startConsult zip.
     */
    private class JoinedState extends MeetingStates.BaseState {
        /**
         * Set while a rejoin chain runs; schedulePoll starts no new rejoin while it is non-null.
         */
        private volatile Disposable rejoinDisposable;
        /**
         * Time of the last status check; the heartbeat skips intervals that already had one.
         */
        private long lastStatusCheckTime;
        /**
         * New RTC credentials from handleRtcReady; the rejoin chain waits on it.
         */
        private final PublishSubject<Pair<String, String>> rtcReadySubject = PublishSubject.create();
        /**
         * Milliseconds between polls, taken from the server's next timeout; starts at 1000.
         */
        private int pollInterval = 1000;
        /**
         * Last credentials seen; a repeat of them is ignored.
         */
        private String rtcNsp;
        private String rtcToken;

        /**
         * Heartbeat in 1000 ms and first poll in 500 ms, then the participant info fetch, the
         * stateSubject signal and a request to turn media on.
         */
        JoinedState(MeetingStates.CallInfo callInfo, int timeLimit) {
            super(callInfo);
            scheduleHeartbeat(pollInterval);
            schedulePoll(500L);
            rtcNsp = callInfo.stunPwd;
            rtcToken = callInfo.fingerprint;
            updateOtherSideParticipantInfo(callInfo.callId, callInfo.callToken, timeLimit);
            stateSubject.onNext(this);
            updateMedia(true, true);
        }

        /**
         * A planned rejoin takes priority: when one is planned, none is queued and none is
         * running, a rejoin task is posted in 1000 ms. Otherwise, including while a rejoin is
         * queued or running, a poll is queued unless one already is, with a non-positive delay
         * becoming 1000 ms.
         */
        private void schedulePoll(long delay) {
            if (rejoinSettings != VideoConsultationUIControl.idleRejoinSettings && !handler.hasMessages(MSG_REJOIN_TASK)
                    && rejoinDisposable == null) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_REJOIN_TASK), 1000L);
            } else if (!handler.hasMessages(MSG_POLLING_TASK)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_POLLING_TASK), delay <= 0L ? 1000L : delay);
            }
        }

        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            return Futures.immediateFuture(Boolean.TRUE);
        }

        /**
         * Copies the call info into the terminal CompleteState.
         */
        @Override
        protected MeetingStates.State createNextState() {
            MeetingStates.CallInfo info = new MeetingStates.CallInfo.Builder(this.info).build();
            return new CompleteState(info);
        }

        /**
         * Empty or repeated credentials are ignored; new ones are stored and emitted for the
         * rejoin chain. Any throw leaves the consult with reason 801.
         */
        @Override
        public void handleRtcReady(String nsp, String token) {
            try {
                if (TextUtils.isEmpty(nsp) || TextUtils.isEmpty(token)) {
                    return;
                }
                if (nsp.equals(rtcNsp) && token.equals(rtcToken)) {
                    return;
                }
                rtcNsp = nsp;
                rtcToken = token;
                VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "handleRTCReady:[" + nsp + "] [" + token + "]");
                rtcReadySubject.onNext(new Pair<>(rtcNsp, rtcToken));
            } catch (Throwable throwable) {
                VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "Throwable in handleRTCReady: " + throwable);
                PfCommon.runOnMainThread(() -> leaveConsult(801, "AppClose"));
            }
        }

        /**
         * On -20 a running rejoin chain is cancelled; its doFinally then queues a poll, and that
         * poll, seeing a planned rejoin and no running chain, starts a fresh rejoin.
         */
        @Override
        public void handleRtcError(int ret) {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "handleRTCError:" + ret);
            if (ret == -20 && rejoinDisposable != null && !rejoinDisposable.isDisposed()) {
                removeDisposable(rejoinDisposable);
                rejoinDisposable.dispose();
                rejoinDisposable = null;
            }
        }

        /**
         * A null status retries in 1000 ms. A present participant that has not left but is idle
         * over 20000 ms ends the call; otherwise the indicators refresh and the next poll follows
         * the server's timeout, so 3 gives 3000 ms. A missing or left participant also ends the
         * call. Leaving uses reason 0 once joined and 1 before.
         */
        private void checkCallStatus() {
            lastStatusCheckTime = System.currentTimeMillis();
            DoNetworkCall.getCallStatus(info.isGuest, info.callId, info.callToken, info.participantId, info.userId)
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            onStatus((DoNetworkCall.CallStatus) result);
                        }

                        protected void onStatus(DoNetworkCall.CallStatus status) {
                            if (status == null) {
                                schedulePoll(1000L);
                                return;
                            }
                            timer.start();
                            DoNetworkCall.CallStatusParticipant participant = status.findOtherParticipant(info.participantId);
                            if (participant != null && !"leaved".equalsIgnoreCase(participant.getState())) {
                                if (participant.getIdleTime() > 20000L) {
                                    leaveConsult(!joined ? 1 : 0, "AppClose");
                                    return;
                                }
                                updateMediaIndicators(rtcController.isWebcamEnabled(), rtcController.isMicrophoneEnabled(), participant);
                                pollInterval = status.getNextTimeOut() * 1000;
                                schedulePoll((long) pollInterval);
                                return;
                            }
                            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "Participant leaved, enter next state");
                            leaveConsult(!joined ? 1 : 0, "AppClose");
                        }

                        // Error 806 leaves with that code; an expired timer shows the connection
                        // dialog, whose OK leaves with reason 1; anything else retries in 1000 ms.
                        @Override
                        protected void onError(final PromisedTask.TaskError error) {
                            if (error != null && error.errorCode == 806) {
                                PfCommon.runOnMainThread(() -> leaveConsult(error.errorCode, "AppClose"));
                                return;
                            }
                            if (timer.isExpired()) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "checkCallStatus timeout");
                                PfCommon.runOnMainThread(() -> showErrorDialog(PfCommon.getContext().getResources()
                                        .getString(R.string.check_connection_prompt), 1));
                                return;
                            }
                            schedulePoll(1000L);
                        }
                    });
        }

        private void scheduleHeartbeat(long delay) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HEARTBEAT), delay);
        }

        /**
         * Success restarts the state's timer; a failure matters only once the timer has expired,
         * and then shows the connection dialog.
         */
        private void heartbeat() {
            DoNetworkCall.sendHeartbeat(info.isGuest, info.callId, info.callToken, info.participantId, info.userId)
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            timer.start();
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            if (timer.isExpired()) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "heartbeat timeout");
                                PfCommon.runOnMainThread(() -> showErrorDialog(PfCommon.getContext().getResources()
                                        .getString(R.string.check_connection_prompt), 1));
                            }
                        }
                    });
        }

        /**
         * A poll message runs checkCallStatus. A rejoin message leaves the RTC call and builds a
         * chain on io threads: wait for new credentials, rejoin through the API, rejoin RTC, wait
         * for streaming, send the saved media state, then run the saved restore action. However
         * the chain ends, doFinally queues a poll.
         */
        @Override
        protected void onMessage(Message message) {
            int what = message.what;
            if (what == MSG_POLLING_TASK) {
                checkCallStatus();
            } else if (what == MSG_REJOIN_TASK) {
                heartbeat();
                VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] start");
                rtcController.leaveCall();
                // take(1) on rtcReadySubject uses only the first new credentials; takeWhile and
                // take(1) on the streaming flag go on only at the first TRUE.
                rejoinDisposable = rtcReadySubject
                        .subscribeOn(Schedulers.io())
                        .take(1L)
                        .observeOn(Schedulers.io())
                        .doOnNext((Consumer<Pair<String, String>>) this::rejoin)
                        .flatMap(pair -> onRejoined(pair))
                        .takeWhile((Predicate<Boolean>) ready -> ready)
                        .take(1L)
                        .flatMap(ready -> onStreamingReadyAfterRejoin(ready))
                        .flatMap(result -> onMediaUpdated(result))
                        .doFinally(() -> {
                            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] dispose");
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_POLLING_TASK), 1000L);
                        })
                        .subscribe((Consumer<Boolean>) this::onRejoinSuccess, (Consumer<Throwable>) this::onRejoinFail);
                addDisposable(rejoinDisposable);
            } else if (what == MSG_HEARTBEAT) {
                long elapsed = System.currentTimeMillis() - lastStatusCheckTime;
                int interval = pollInterval;
                // Send a heartbeat only when no status check happened within the interval.
                if (elapsed > interval) {
                    // Example: with pollInterval 3000, a last check 3500 ms ago sends a heartbeat;
                    // one 1200 ms ago only re-arms the heartbeat.
                    heartbeat();
                    scheduleHeartbeat(pollInterval);
                } else {
                    scheduleHeartbeat(interval);
                }
            }
        }

        /**
         * Runs on an io thread and waits at get() for the whole chain: status fetch, rejoin with
         * the new credentials, then message polling restarted from the returned offset. A failing
         * rejoin call fails the task with 801.
         */
        private void rejoin(final Pair pair) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] rtcReady");
            heartbeat();
            DoNetworkCall.getCallStatus(info.isGuest, info.callId, info.callToken, info.participantId, info.userId)
                    .then(new PromisedTask<DoNetworkCall.CallStatus, Void, DoNetworkCall.DownloadMessage>() {
                        @Override
                        protected DoNetworkCall.DownloadMessage run(DoNetworkCall.CallStatus status) {
                            try {
                                JoinedState.this.heartbeat();
                                return (DoNetworkCall.DownloadMessage) DoNetworkCall.reJoinCall(info.isGuest, info.callId,
                                        (String) pair.first, (String) pair.second, info.callToken, info.participantId,
                                        info.userId).get();
                            } catch (Throwable throwable) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "[MSG_REJOIN_TASK] reJoin fail:" + throwable);
                                fail(801);
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, Void>() {
                        @Override
                        protected Void run(DoNetworkCall.DownloadMessage message) {
                            JoinedState.this.heartbeat();
                            messageHelper.restartPolling(message.getMsgOffset());
                            return null;
                        }
                    })
                    .get();
        }

        /**
         * Switches to waiting for the next streaming signal; since it is a PublishSubject, a
         * signal sent earlier is not seen.
         */
        private ObservableSource<Boolean> onRejoined(Pair pair) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] Do api reJoin success");
            rtcController.rejoinCall();
            return streamingReadySubject;
        }

        /**
         * Sends the media state saved at the error and goes on when the server answers.
         */
        private ObservableSource<Integer> onStreamingReadyAfterRejoin(Boolean ready) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] streamingServerReady ");
            heartbeat();
            return Observable.fromFuture(updateMedia(rejoinSettings.cameraEnabled, rejoinSettings.microphoneEnabled), Schedulers.io());
        }

        /**
         * Runs the saved restore action, which re-applies the local camera and microphone.
         */
        private ObservableSource<Boolean> onMediaUpdated(Integer result) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] updateMedia success");
            heartbeat();
            return Observable.fromCallable(rejoinSettings.rejoinAction);
        }

        /**
         * Clears the plan so polling resumes normally.
         */
        private void onRejoinSuccess(Boolean result) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_REJOIN_TASK] success");
            rejoinSettings = VideoConsultationUIControl.idleRejoinSettings;
            removeDisposable(rejoinDisposable);
            rejoinDisposable = null;
            handler.sendMessageDelayed(handler.obtainMessage(MSG_POLLING_TASK), 1000L);
        }

        /**
         * Tries again in 1000 ms; the plan stays in place.
         */
        private void onRejoinFail(Throwable throwable) throws Exception {
            VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "[MSG_REJOIN_TASK] fail, throwable: " + throwable);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_REJOIN_TASK), 1000L);
        }

        @Override
        protected String stateName() {
            return "[JoinedState]";
        }
    }

    /**
     * Callee path when confirming the join gave no message info: leaves the current call, waits
     * for new RTC credentials, looks up the client's reassigned call, pre-joins it, waits for
     * streaming and then advances. Advancing confirms the join again and yields JoinedState, or
     * another TransferCallState if there is still no message info.
     */
    private class TransferCallState extends MeetingStates.BaseState {
        /**
         * Created in handleRtcReady with the old call credentials cleared; runBeforeGoNext and
         * createNextState need it, and the transfer chain advances only after credentials arrived.
         */
        private MeetingStates.CallInfo.Builder builder;
        private DoNetworkCall.DownloadMessage downloadMessage;
        private String rtcNsp;
        private String rtcToken;
        private int timeLimit;
        private final PublishSubject<Pair<String, String>> rtcReadySubject = PublishSubject.create();

        TransferCallState(MeetingStates.CallInfo callInfo) {
            super(callInfo);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CALLEE_TRANSFER_CALL_TASK), 100L);
        }

        @Override
        public void handleRtcReady(String nsp, String token) {
            try {
                if (TextUtils.isEmpty(nsp) || TextUtils.isEmpty(token)) {
                    return;
                }
                if (nsp.equals(rtcNsp) && token.equals(rtcToken)) {
                    return;
                }
                VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "handleRTCReady:[" + nsp + "] [" + token + "]");
                rtcNsp = nsp;
                rtcToken = token;
                builder = new MeetingStates.CallInfo.Builder(info)
                        .clearCallCredentials(true)
                        .setStunPwd(nsp)
                        .setFingerprint(token);
                rtcReadySubject.onNext(new Pair<>(rtcNsp, rtcToken));
            } catch (Throwable throwable) {
                VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "Throwable in handleRTCReady: " + throwable);
                PfCommon.runOnMainThread(() -> leaveConsult(801, "AppClose"));
            }
        }

        /**
         * Confirms the join on the rebuilt call info and reads the other side's time limit, with a
         * toast when the caller already left. The future is always TRUE, even on error;
         * downloadMessage, set only on success, selects the next state.
         */
        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            final MeetingStates.CallInfo info = builder.build();
            final SettableFuture<Boolean> future = SettableFuture.create();
            DoNetworkCall.confirmJoinCall(info.accountToken, info.callId)
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, DoNetworkCall.CallStatus>() {
                        @Override
                        protected DoNetworkCall.CallStatus run(DoNetworkCall.DownloadMessage message) {
                            downloadMessage = message;
                            try {
                                return (DoNetworkCall.CallStatus) DoNetworkCall.getCallStatus(info.isGuest, info.callId,
                                        info.callToken, info.participantId, info.userId).get();
                            } catch (Throwable throwable) {
                                fail(new PromisedTask.TaskError(throwable));
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            onStatus((DoNetworkCall.CallStatus) result);
                        }

                        protected void onStatus(DoNetworkCall.CallStatus status) {
                            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "confirmJoinCall success");
                            DoNetworkCall.CallStatusParticipant participant = status.findOtherParticipant(info.participantId);
                            if (participant != null) {
                                if ("leaved".equalsIgnoreCase(participant.getState())) {
                                    showToast(R.string.caller_hung_up);
                                }
                                timeLimit = participant.getTimeLimit();
                            }
                            future.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            Toasts.showDebug("confirmJoinCall:" + error);
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "confirmJoinCall fail, task error: " + error);
                            future.set(Boolean.TRUE);
                        }
                    });
            return future;
        }

        @Override
        protected MeetingStates.State createNextState() {
            DoNetworkCall.DownloadMessage message = downloadMessage;
            if (message != null) {
                MeetingStates.CallInfo info = builder.setMsgDownloadUrl(message.getDownloadUrl())
                        .setMsgOffset(downloadMessage.getMsgOffset())
                        .build();
                return new JoinedState(info, timeLimit);
            }
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "downloadMessage is null");
            MeetingStates.CallInfo info = builder.build();
            return new TransferCallState(info);
        }

        /**
         * Sends the leave request and leaves the RTC call once it succeeds; a leave error ends the
         * consult with its code. The chain then waits for the first new credentials, transfers,
         * waits for streaming and hands the next state to setState; failures go to onTransferFail.
         */
        @Override
        protected void onMessage(Message message) {
            if (message.what == MSG_CALLEE_TRANSFER_CALL_TASK) {
                VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] start");
                DoNetworkCall.leaveCall(info.isGuest, info.callId, info.callToken, info.participantId,
                        info.userId, getProducts(), "AppClose")
                        .then(new PromisedTask.ResultCallback() {
                            @Override
                            protected void onDone(Object result) {
                                rtcController.leaveCall();
                            }

                            @Override
                            protected void onError(final PromisedTask.TaskError error) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG,
                                        stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] fail error: " + error);
                                PfCommon.runOnMainThread(() -> leaveConsult(error.errorCode, "AppClose"));
                            }
                        });
                addDisposable(rtcReadySubject
                        .subscribeOn(Schedulers.io())
                        .take(1L)
                        .observeOn(Schedulers.io())
                        .doOnNext((Consumer<Pair<String, String>>) this::transferCall)
                        .flatMap(pair -> onTransferred(pair))
                        .takeWhile((Predicate<Boolean>) ready -> ready)
                        .flatMap(ready -> onTransferStreamingReady(ready))
                        .subscribe(stateConsumer, (Consumer<Throwable>) this::onTransferFail));
            }
        }

        /**
         * Blocks on an io thread: takes the first client from isClientExist, points the builder at
         * its call, channel and brand, pre-joins, and stores the pre-join info with its message
         * offset and call token. A failure's cause is rethrown so onTransferFail can read a
         * TaskError code.
         */
        private void transferCall(Pair pair) throws Exception {
            final SettableFuture<Void> done = SettableFuture.create();
            DoNetworkCall.isClientExist(info.callId, info.brandId, info.joinType)
                    .then(new PromisedTask<DoNetworkCall.IsClientExistInfo, Void, DoNetworkCall.PreJoinCallInfo>() {
                        @Override
                        protected DoNetworkCall.PreJoinCallInfo run(DoNetworkCall.IsClientExistInfo info) {
                            DoNetworkCall.Client client = (DoNetworkCall.Client) info.getClients().get(0);
                            VideoConsultationUtility.Logger2.logInfo(TAG,
                                    stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Re-assign to callId: " + client.getCallId());
                            MeetingStates.CallInfo reassigned = builder.setCallId(client.getCallId())
                                    .setParticipantId(client.getChannelId())
                                    .setBrandId(String.valueOf(client.getBrandId()))
                                    .build();
                            try {
                                return (DoNetworkCall.PreJoinCallInfo) DoNetworkCall.preJoinCall(reassigned.accountToken,
                                        Long.valueOf(reassigned.brandId).longValue(), reassigned.callId, reassigned.joinToken,
                                        reassigned.stunPwd, reassigned.fingerprint, reassigned.joinType,
                                        rtcController.filterLocalCapabilities(previewSize, callExInfo)).get();
                            } catch (Throwable throwable) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG,
                                        stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Throwable when return preJoinCall: " + throwable);
                                fail(801);
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask<DoNetworkCall.PreJoinCallInfo, Void, Void>() {
                        @Override
                        protected Void run(DoNetworkCall.PreJoinCallInfo info) {
                            VideoConsultationUtility.Logger2.logInfo(TAG,
                                    stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] preJoinCall success");
                            rtcController.setPreJoinCallInfo(info);
                            builder.setMsgOffset(info.getMsgOffset()).setCallToken(info.getCallToken());
                            return null;
                        }
                    })
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            done.set(null);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            done.setException(error);
                        }
                    });
            try {
                done.get();
            } catch (ExecutionException e) {
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw e;
            }
        }

        private ObservableSource<Boolean> onTransferred(Pair pair) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Do api success");
            return streamingReadySubject;
        }

        /**
         * The transfer is done, so any planned rejoin is dropped before advancing.
         */
        private ObservableSource<MeetingStates.State> onTransferStreamingReady(Boolean ready) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] streamingServerReady");
            rejoinSettings = VideoConsultationUIControl.idleRejoinSettings;
            return Observable.fromFuture(goNext(), Schedulers.io());
        }

        /**
         * A TaskError leaves with its code, anything else with 801.
         */
        private void onTransferFail(final Throwable throwable) throws Exception {
            VideoConsultationUtility.Logger2.logErrorMessage(TAG,
                    stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] fail throwable: " + throwable);
            if (throwable instanceof PromisedTask.TaskError) {
                PfCommon.runOnMainThread(() -> leaveConsult(((PromisedTask.TaskError) throwable).errorCode, "AppClose"));
            } else {
                PfCommon.runOnMainThread(() -> leaveConsult(801, "AppClose"));
            }
        }

        @Override
        protected String stateName() {
            return "[TransferCallState]";
        }
    }

    /**
     * Callee ringing state: polls whether the caller's client still exists until the callee
     * answers, then confirms the join.
     */
    private class RingingState extends MeetingStates.BaseState {
        private DoNetworkCall.DownloadMessage downloadMessage;
        private int timeLimit;

        RingingState(MeetingStates.CallInfo callInfo) {
            super(callInfo);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_RINGING_POLLING_TASK), 500L);
        }

        /**
         * Clears all pending messages so ringing polls stop, confirms the join and reads the time
         * limit. Always completes TRUE; a missing download message sends the call through
         * TransferCallState.
         */
        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            this.handler.removeCallbacksAndMessages(null);
            final SettableFuture<Boolean> future = SettableFuture.create();
            DoNetworkCall.confirmJoinCall(info.accountToken, info.callId)
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, DoNetworkCall.CallStatus>() {
                        @Override
                        protected DoNetworkCall.CallStatus run(DoNetworkCall.DownloadMessage message) {
                            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "confirmJoinCall success");
                            callPanel.onFailure("confirmJoinCall done");
                            downloadMessage = message;
                            try {
                                return (DoNetworkCall.CallStatus) DoNetworkCall.getCallStatus(info.isGuest, info.callId,
                                        info.callToken, info.participantId, info.userId).get();
                            } catch (Throwable throwable) {
                                fail(new PromisedTask.TaskError(throwable));
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            onStatus((DoNetworkCall.CallStatus) result);
                        }

                        protected void onStatus(DoNetworkCall.CallStatus status) {
                            DoNetworkCall.CallStatusParticipant participant = status.findOtherParticipant(info.participantId);
                            if (participant != null) {
                                if ("leaved".equalsIgnoreCase(participant.getState())) {
                                    showToast(R.string.caller_hung_up);
                                }
                                timeLimit = participant.getTimeLimit();
                            }
                            future.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "confirmJoinCall fail, task error: " + error);
                            future.set(Boolean.TRUE);
                        }
                    });
            return future;
        }

        @Override
        protected MeetingStates.State createNextState() {
            if (downloadMessage != null) {
                MeetingStates.CallInfo info = new MeetingStates.CallInfo.Builder(this.info)
                        .setMsgDownloadUrl(downloadMessage.getDownloadUrl())
                        .setMsgOffset(downloadMessage.getMsgOffset())
                        .build();
                return new JoinedState(info, timeLimit);
            }
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "downloadMessage is null");
            MeetingStates.CallInfo info = new MeetingStates.CallInfo.Builder(this.info).build();
            return new TransferCallState(info);
        }

        @Override
        protected void onMessage(Message message) {
            int what = message.what;
            if (what == MSG_RINGING_POLLING_TASK) {
                // A null reply retries in 3000 ms. A first client idle over 20000 ms leaves with
                // reason 1; otherwise polling follows the server's timeout.
                DoNetworkCall.isClientExist(info.callId, info.brandId, info.joinType).then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        onClientInfo((DoNetworkCall.IsClientExistInfo) result);
                    }

                    protected void onClientInfo(DoNetworkCall.IsClientExistInfo info) {
                        VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "isClientExist success");
                        if (info == null) {
                            schedulePoll(3000L);
                            return;
                        }
                        timer.start();
                        if (!CollectionUtils.isEmpty((Collection) info.getClients())
                                && ((DoNetworkCall.Client) info.getClients().get(0)).getIdleTime() > 20000L) {
                            leaveConsult(1, "AppClose");
                            return;
                        }
                        schedulePoll(info.getNextTimeOut() * 1000);
                    }

                    // Ignored after joining. With a network, error 813 leaves with 813 and others
                    // with 801; without one, it retries every 3000 ms until the timer expires and
                    // the connection dialog shows.
                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        if (joined) {
                            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "isClientExist fail but already joined!");
                            return;
                        }
                        VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "isClientExist fail, task error: " + error);
                        if (NetworkErrorUtils.isNetworkAvailable()) {
                            if (error != null && error.errorCode == 813) {
                                PfCommon.runOnMainThread(() -> leaveConsult(813, "AppClose"));
                            } else {
                                PfCommon.runOnMainThread(() -> leaveConsult(801, "AppClose"));
                            }
                        } else {
                            if (timer.isExpired()) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG,
                                        stateName() + "MSG_CALLEE_RINGING_STATE_POLLING_TASK timeout");
                                PfCommon.runOnMainThread(() -> showErrorDialog(PfCommon.getContext().getResources()
                                        .getString(R.string.check_connection_prompt), 1));
                                return;
                            }
                            schedulePoll(3000L);
                        }
                    }

                    private void schedulePoll(long delay) {
                        // Once the callee answered, go on to join the call.
                        if (answerRequested && !handler.hasMessages(MSG_ANSWER_TASK)) {
                            // Clearing the queue first means no ringing poll runs after the
                            // answer. The answer is noticed only when a poll reply arrives, so
                            // with a server timeout of 3 it can take up to about three seconds.
                            handler.removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(MSG_ANSWER_TASK));
                        } else if (!handler.hasMessages(MSG_RINGING_POLLING_TASK)) {
                            // A non-positive delay becomes 3000 ms.
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_RINGING_POLLING_TASK), delay <= 0L ? 3000L : delay);
                        }
                    }
                });
            } else if (what == MSG_ANSWER_TASK) {
                // Advances to the joined or transfer state through runBeforeGoNext.
                FutureUtils.attach(goNext(), stateCallback);
            }
        }

        @Override
        protected String stateName() {
            return "[RingingState]";
        }
    }

    /**
     * Callee's first state: pre-joins the call. A failure completes FALSE and leaves with its
     * error code; success hands the pre-join info to the RTC controller and moves to RingingState
     * with the call token and message offset.
     */
    private class CalleeIdleState extends MeetingStates.BaseState {
        private DoNetworkCall.PreJoinCallInfo preJoinCallInfo;

        CalleeIdleState(MeetingStates.CallInfo callInfo) {
            super(callInfo);
        }

        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            final SettableFuture<Boolean> future = SettableFuture.create();
            DoNetworkCall.preJoinCall(info.accountToken, Long.valueOf(info.brandId).longValue(), info.callId,
                    info.joinToken, info.stunPwd, info.fingerprint, info.joinType,
                    rtcController.filterLocalCapabilities(previewSize, callExInfo))
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            onPreJoined((DoNetworkCall.PreJoinCallInfo) result);
                        }

                        protected void onPreJoined(DoNetworkCall.PreJoinCallInfo info) {
                            VideoConsultationUtility.Logger2.logInfo(TAG,
                                    stateName() + "preJoinCall success, call id: " + CalleeIdleState.this.info.callId);
                            callPanel.onFailure("preJoinCall done:" + CalleeIdleState.this.info.callId);
                            preJoinCallInfo = info;
                            rtcController.setPreJoinCallInfo(preJoinCallInfo);
                            future.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(final PromisedTask.TaskError error) {
                            Toasts.showDebug("preJoinCall fall:" + error.errorCode);
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "preJoinCall fail, task error: " + error);
                            future.set(Boolean.FALSE);
                            PfCommon.runOnMainThread(() -> leaveConsult(error.errorCode, "AppClose"));
                        }
                    });
            return future;
        }

        @Override
        protected MeetingStates.State createNextState() {
            MeetingStates.CallInfo info = new MeetingStates.CallInfo.Builder(this.info)
                    .setCallToken(preJoinCallInfo.getCallToken())
                    .setMsgOffset(preJoinCallInfo.getMsgOffset())
                    .build();
            return new RingingState(info);
        }

        @Override
        protected String stateName() {
            return "[CalleeIdleState]";
        }
    }

    /**
     * Caller waiting for an advisor to join: polls the call status, flags the all-busy case, and
     * advances once the other participant appears. Its first streaming signal turns media on for
     * whatever state is current then.
     */
    private class CreatedState extends MeetingStates.BaseState {
        private int timeLimit;
        private String targetId;

        CreatedState(MeetingStates.CallInfo callInfo) {
            super(callInfo);
            // Starts as the requested brand; runBeforeGoNext replaces it with the brand the server
            // assigned.
            targetId = callInfo.brandId;
            handler.sendMessageDelayed(handler.obtainMessage(MSG_WAITING_POLLING_TASK), 500L);
            addDisposable(streamingReadySubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1L)
                    .subscribe((Consumer<Boolean>) ready -> {
                        if (ready) {
                            joinState.updateMedia(true, true);
                        }
                    }, (Consumer<Throwable>) throwable -> {
                    }));
        }

        /**
         * Reads the call's actual brand; a failure reports a network-error calling event and
         * completes FALSE.
         */
        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            final SettableFuture<Boolean> future = SettableFuture.create();
            DoNetworkCall.getCallInfoForUser(info.callId, info.callToken, info.userId).then(new PromisedTask.ResultCallback() {
                @Override
                protected void onDone(Object result) {
                    onCallInfo((DoNetworkCall.CallInfo) result);
                }

                protected void onCallInfo(DoNetworkCall.CallInfo info) {
                    VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "Get call info success");
                    targetId = String.valueOf(info.getInfo().getBrandId());
                    future.set(Boolean.TRUE);
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    VideoConsultationUtility.Logger2.logErrorMessage(TAG,
                            stateName() + "Get call info fail at CreatedState, task error: " + error);
                    new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.NO)
                            .setRingWaitPopup(ringWaitPopupShown)
                            .setFailReason(YMKOneToOneCallingEvent.FailReason.NETWORK_ERROR)
                            .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())))
                            .send();
                    future.set(Boolean.FALSE);
                }
            });
            return future;
        }

        @Override
        protected MeetingStates.State createNextState() {
            MeetingStates.CallInfo info = new MeetingStates.CallInfo.Builder(this.info)
                    .setBrandId(targetId)
                    .build();
            return new JoinedState(info, timeLimit);
        }

        private void checkCallStatus() {
            DoNetworkCall.getCallStatus(info.isGuest, info.callId, info.callToken, info.participantId, info.userId)
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            onStatus((DoNetworkCall.CallStatus) result);
                        }

                        // A null status retries in 3000 ms. With no other participant yet, the
                        // first time the available count reads 0 all advisors count as busy and
                        // the busy panel shows, and polling continues. Once the participant
                        // appears, idle over 20000 ms leaves with reason 1; otherwise ringing
                        // stops and the state advances.
                        protected void onStatus(DoNetworkCall.CallStatus status) {
                            if (status == null) {
                                scheduleCheck(3000L);
                                return;
                            }
                            timer.start();
                            DoNetworkCall.CallStatusParticipant participant = status.findOtherParticipant(info.participantId);
                            if (participant == null) {
                                if (!allBaBusy && status.getAvailableBA() != null && status.getAvailableBA().intValue() == 0) {
                                    allBaBusy = true;
                                    showAllBusyPanel();
                                }
                                scheduleCheck(status.getNextTimeOut() * 1000);
                                return;
                            }
                            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "Get CallStatus success");
                            if (participant.getIdleTime() > 20000L) {
                                leaveConsult(1, "AppClose");
                                return;
                            }
                            timeLimit = participant.getTimeLimit();
                            callPanel.stopRinging();
                            FutureUtils.attach(goNext(), stateCallback);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG,
                                    stateName() + "Get CallStatus fail at CreatedState, task error: " + error);
                            scheduleCheck(3000L);
                        }

                        // An expired timer shows the connection dialog and stops polling;
                        // otherwise a check is queued unless one already is, with a non-positive
                        // delay becoming 3000 ms.
                        private void scheduleCheck(long delay) {
                            if (timer.isExpired()) {
                                VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "checkCallStatus timeout");
                                PfCommon.runOnMainThread(() -> showErrorDialog(PfCommon.getContext().getResources()
                                        .getString(R.string.check_connection_prompt), 1));
                                return;
                            }
                            if (!handler.hasMessages(MSG_WAITING_POLLING_TASK)) {
                                handler.sendMessageDelayed(handler.obtainMessage(MSG_WAITING_POLLING_TASK),
                                        delay <= 0L ? 3000L : delay);
                            }
                        }
                    });
        }

        @Override
        protected void onMessage(Message message) {
            if (message.what == MSG_WAITING_POLLING_TASK) {
                checkCallStatus();
            }
        }

        @Override
        protected String stateName() {
            return "[CreatedState]";
        }
    }

    /**
     * Caller's first state: shows the ring panel and starts the waiting timer on creation, then
     * creates the call on goNext.
     */
    private class CallerIdleState extends MeetingStates.BaseState {
        private DoNetworkCall.CreateCallInfo createCallInfo;

        CallerIdleState(MeetingStates.CallInfo callInfo) {
            super(callInfo);
            showCallerRingPanel();
        }

        /**
         * A specific callee id is sent as a long when present and as null otherwise; the call is
         * created with this side's filtered capabilities.
         */
        @Override
        protected ListenableFuture<Boolean> runBeforeGoNext() {
            final SettableFuture<Boolean> future = SettableFuture.create();
            Long accountId = TextUtils.isEmpty(info.specificCalleeId) ? null : Long.valueOf(info.specificCalleeId);
            activity.addDisposable(DoNetworkCall.createCall(info.isGuest, meetingInfo.getCallId(), info.accountToken,
                    info.brandId, info.stunPwd, info.fingerprint, info.joinType, accountId,
                    rtcController.filterLocalCapabilities(previewSize, callExInfo))
                    .toSingle()
                    .subscribe((Consumer<DoNetworkCall.CreateCallInfo>) info -> onCallCreated(future, info),
                            (Consumer<Throwable>) throwable -> onCreateCallFailed(future, throwable)));
            return future;
        }

        private void onCallCreated(SettableFuture<Boolean> future, DoNetworkCall.CreateCallInfo info) throws Exception {
            VideoConsultationUtility.Logger2.logInfo(TAG, stateName() + "createCall success, call id is " + info.getCallId());
            callPanel.onFailure("createCall done:" + info.getCallId());
            createCallInfo = info;
            rtcController.setCreateCallInfo(info);
            future.set(Boolean.TRUE);
        }

        /**
         * The failure event defaults to NETWORK_ERROR and is sent last, after any change. 814 on a
         * brand call stops ringing and shows the all-busy panel; 816 reports BLACKLIST, stops the
         * waiting and shows the blocked dialog, which finishes with 816 on dismiss; other
         * TaskErrors leave with their code, and other errors with 801.
         */
        private void onCreateCallFailed(SettableFuture<Boolean> future, Throwable throwable) throws Exception {
            Toasts.showDebug("createCall error:" + throwable);
            VideoConsultationUtility.Logger2.logErrorMessage(TAG, stateName() + "createCall fail, error: " + throwable);
            YMKOneToOneCallingEvent.CallingBuilder event = new YMKOneToOneCallingEvent.CallingBuilder(YMKOneToOneCallingEvent.Success.NO)
                    .setRingWaitPopup(ringWaitPopupShown)
                    .setFailReason(YMKOneToOneCallingEvent.FailReason.NETWORK_ERROR)
                    .setWaitingTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())));
            future.set(Boolean.FALSE);
            if (throwable instanceof PromisedTask.TaskError) {
                final PromisedTask.TaskError error = (PromisedTask.TaskError) throwable;
                if (error.errorCode == 814 && isBrandCall) {
                    callPanel.stopRinging();
                    leaveState(true);
                    allBaBusy = true;
                    PfCommon.runOnMainThread(VideoConsultationUIControl.this::showAllBusyPanel);
                } else if (error.errorCode == 816) {
                    event.setFailReason(YMKOneToOneCallingEvent.FailReason.BLACKLIST);
                    callPanel.stopRinging();
                    leaveState(true);
                    waitingTimerDisposable.dispose();
                    dismissCallPanel();
                    PfCommon.runOnMainThread(this::showBlockedDialog);
                } else {
                    PfCommon.runOnMainThread(() -> leaveConsult(error.errorCode, "AppClose"));
                }
            } else {
                PfCommon.runOnMainThread(() -> leaveConsult(801, "AppClose"));
            }
            event.send();
        }

        private void showBlockedDialog() {
            new AlertDialog.Builder(activity)
                    .setMessageRes(R.string.user_is_blocked_prompt)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setOnDismissListener(dialog -> finishConsult(816))
                    .show();
        }

        /**
         * The new call's id, tokens and message URL come from createCall; the message offset
         * starts fresh.
         */
        @Override
        protected MeetingStates.State createNextState() {
            MeetingStates.CallInfo info = new MeetingStates.CallInfo.Builder(this.info)
                    .setCallId(createCallInfo.getCallId())
                    .setCallToken(createCallInfo.getCallToken())
                    .setAccountToken(createCallInfo.getAccessToken())
                    .setMsgDownloadUrl(createCallInfo.getDownloadUrl())
                    .setMsgOffset(new DoNetworkCall.MsgOffset())
                    .build();
            return new CreatedState(info);
        }

        @Override
        protected String stateName() {
            return "[CallerIdleState]";
        }
    }
}
