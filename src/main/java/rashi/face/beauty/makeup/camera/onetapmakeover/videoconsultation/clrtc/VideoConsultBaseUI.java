/*
 * Runs the shared screen logic of a video consultation call. The constructor binds the call
 * layout's views, wires the capture and camera-switch buttons, and builds a shopping cart widget
 * whose checkout opens an embedded WebView. Subclasses supply camera, call-state and messaging
 * behaviour through the abstract methods at the end, and the base reaches the camera controller
 * only through a weak reference. A captured frame is previewed briefly and exported; when a face
 * with active makeup is present it is also saved as a look on background threads. openWebView
 * creates the embedded WebView and closeWebView tears it down, merging the cookies of every page
 * loaded in between into the cart store, while the lifecycle methods forward show and hide events
 * to the page's JavaScript.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;
import com.torletro.beautycircle.controller.fragment.YcsShopFragment;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.Models;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.js.JsEventDispatcher;
import com.torletro.beautycircle.utility.js.UrlSchemeHandler;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.torletro.clgpuimage.BaseGLFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;

import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMK1To1TryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneDuringTheCallEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.OneOnOnePreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.TopBarPanelController;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.ItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.PhotoExportHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ProductsBottomBarFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;

import w.AutoResizeTextView;
import w.PfWebView;
import ui.dialogs.AlertDialog;

/**
 * Implements ItemAction so that product items can route shop, free-sample and more-info taps to
 * openWebViewForAction. Subclasses must implement the call, camera and message hooks declared at
 * the end, several of which the base calls from its own flows.
 */
public abstract class VideoConsultBaseUI implements ItemAction {
    private static final String TAG = "VideoConsultBaseUI";

    /**
     * Held weakly so this UI never keeps the camera controller alive. Every use calls get() and
     * must cope with null, as the click listeners and onQueryFlowResult do by returning or
     * reporting a failure.
     */
    final WeakReference<CameraCtrl> cameraCtrlRef;

    /**
     * Process-wide cookie store. closeWebView reads it for each URL in loadedPages to build the
     * cookie string handed to the cart store.
     */
    private final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * URLs the WebView client reported as finished. Because this is a set, a page loaded twice
     * contributes its cookies only once. It is never cleared here, so it grows across every
     * WebView opened while this UI lives.
     */
    private final Collection<String> loadedPages = new HashSet<>();
    /**
     * Monotonic start time of the call timer, in nanoseconds. startCallTimer sets it and every
     * tick reads it; it stays zero until the timer starts.
     */
    private final AtomicLong startNanos = new AtomicLong(0);

    /**
     * The saved look IDs on the fly. Only kept for guests.
     */
    final ArrayList<String> savedLookIds;

    // Top bar panel
    final View webViewComponent;
    /**
     * Owns the WebView's top bar. Its close action is closeWebView, and the URL handlers use it to
     * toggle the title, the search bar and the top bar's visibility.
     */
    private final TopBarPanelController topBarController;
    private final ViewGroup webViewContainer;
    private final TextView customToast;
    /**
     * Non-null only between openWebView and closeWebView, and a fresh instance is built on each
     * open.
     */
    WebView webView;
    /**
     * Sends view and cart events to the page's JavaScript. It is nulled together with webView, so
     * the lifecycle callbacks check it before sending anything.
     */
    private JsEventDispatcher webJsHandler;

    // Bottom container
    final View bottomContainer;
    final View cameraPanelContainer;
    /**
     * Groups the bottom control container and the camera panel so both can be hidden at once. They
     * are hidden at construction and whenever the WebView is open.
     */
    final ViewChain bottomGroup;

    // Bottom container - panel on
    final AutoResizeTextView teachingModeMessageText;

    // Bottom container - panel off
    final TextView messageNote;

    // Bottom container - panel off - control group
    final ViewChain controlGroup;

    // Bottom container - panel off - control group - head row
    final TextView othersName;
    final ImageView switchCamButton;
    final TextView callDuration;
    final ImageView brandLogo;

    // Bottom container - panel off - control group - try on row
    final View tryOnMakeup;

    // Bottom container - panel off - control group - try on row/indicator
    final View tryOnMakeupIndicator;

    // Bottom container - panel off - control group - till row
    final View backButton;
    final View previewModeText;
    final View captureButton;
    final View muteButton;
    final View hangupCenterButton;
    final View noCamButton;
    final View hangupButton;

    // Bottom container - panel off - control group - till row/indicator
    final View checkoutCartButton;
    /**
     * Count view handed to the cart widget. updateCartIndicator hides it whenever its text is
     * empty.
     */
    final TextView checkoutCartIndicatorText;

    // Bottom container - panel off - control group - till row/indicator
    final View hangupButtonWhenPanelOpen;

    // Camera preview - main
    final ViewGroup mainPreviewContainer;
    final ViewGroup mainForePreviewOffMaskContainer;
    final ViewGroup mainBackPreviewOffMaskContainer;
    final View mainPreviewOffMask;
    final TextView mainPreviewMaskText;
    final View mainPreviewClickArea;

    // Camera preview - sub 0
    final ViewGroup remoteViewPanel0;
    final View subPreviewOffMask;
    final View subPreviewMuteIcon;
    final View subPreviewMuteOnlyIcon;

    // Camera preview - sub 1
    final ViewGroup remoteViewPanel1;
    final View subPreviewArea;

    // Products
    private final View backgroundMask;
    final View productsContainer;
    /**
     * Recreated by each showLookProducts call. hideProductsPanel calls into it when the slide-out
     * starts, so the panel must have been shown through showLookProducts first.
     */
    private ProductsBottomBarFragment productsFragment;

    // Capture
    private final ImageView captureImage;
    /**
     * Container shown for two seconds after a capture, holding the captured frame in captureImage.
     */
    private final View captureArea;

    // Camera overlay group
    final ViewChain cameraOverlayGroup;

    // Camera off for both participants
    final View bothCameraOffView;
    final ImageView cameraOffOthersAvatar;
    final TextView cameraOffOthersName;
    private final TextView cameraOffCallDuration;

    final BaseFragmentActivity activity;
    final MeetingInfo meetingInfo;

    /**
     * Per-activity gate from HangupFilters. While pass() is false, the products panel is neither
     * shown nor hidden and the WebView handles every URL itself.
     */
    final HangupFilters.HangupFilter featureGate;

    // Camera action bar
    ViewChain cartVisibility;

    // App-web communication
    final ShoppingCartWidget cartWidget;

    // Pre-selected info msg
    final View preselectedInfo;

    /**
     * Must run after the activity's layout is set, because every findView call looks up IDs in the
     * activity. A missing view comes back null, and some, such as captureButton, are used at once.
     * The abstract getBaId and refreshPreview calls below run the subclass's code before the
     * subclass's own field initializers and constructor body have run.
     */
    VideoConsultBaseUI(BaseFragmentActivity baseFragmentActivity, CameraCtrl cameraCtrl) {
        this.cameraCtrlRef = new WeakReference<>(cameraCtrl);

        activity = baseFragmentActivity;
        featureGate = HangupFilters.forActivity(activity);

        // Read from the launching intent's MEETING_INFO extra. The cart checkout and queryProducts
        // dereference it, so the intent has to carry it.
        meetingInfo = baseFragmentActivity.getIntent().getParcelableExtra("MEETING_INFO");
        savedLookIds = new ArrayList<>();

        webViewComponent = findView(R.id.web_view_component);
        topBarController = new TopBarPanelController(activity);
        webViewContainer = findView(R.id.web_view_container);
        // Closing from the top bar tears the WebView down through closeWebView.
        topBarController.setOnCloseAction(VideoConsultBaseUI.this::closeWebView);

        customToast = findView(R.id.customToast);

        bottomContainer = findView(R.id.bottomContainer);
        cameraPanelContainer = findView(R.id.cameraPanelContainer);
        bottomGroup = ViewChain.of(bottomContainer, cameraPanelContainer);
        // The bottom controls start hidden; updateOnlyPanelContainer reveals them once product
        // categories are known.
        bottomGroup.hide();

        // Bottom container - panel on
        teachingModeMessageText = findView(R.id.teaching_mode_message_text);

        // Bottom container - panel off
        messageNote = findView(R.id.message_note);

        // Bottom container - panel off - control group - head row
        othersName = findView(R.id.others_name);
        switchCamButton = findView(R.id.switch_cam_button);
        callDuration = findView(R.id.call_duration);
        brandLogo = findView(R.id.brand_logo);

        // Bottom container - panel off - control group - till row
        captureButton = findView(R.id.capture_button);
        // Throttled so that rapid taps do not start overlapping captures.
        captureButton.setOnClickListener(activity.getThrottle().throttleClick(new CaptureClickListener()));
        // With a single camera there is nothing to switch to, so the button is hidden and never
        // gets a listener.
        if (Camera.getNumberOfCameras() == 1) {
            switchCamButton.setVisibility(View.GONE);
        } else {
            switchCamButton.setOnClickListener(activity.getThrottle().throttleClick(new SwitchCamClickListener()));
        }

        // Bottom container - panel off - control group - try on row/indicator
        checkoutCartButton = findView(R.id.checkout_cart_button);
        checkoutCartIndicatorText = findView(R.id.checkout_cart_indicator_text);

        // Bottom container - panel off - control group - till row/indicator
        hangupButtonWhenPanelOpen = findView(R.id.hangup_button_when_panel_open);

        // Bottom container - panel off - control group - till row
        backButton = findView(R.id.back_button);
        previewModeText = findView(R.id.preview_mode_text);

        // Bottom container - panel off - control group - try on row
        tryOnMakeup = findView(R.id.try_on_makeup);
        muteButton = findView(R.id.mute_button);
        hangupCenterButton = findView(R.id.hangup_center_button);
        noCamButton = findView(R.id.no_cam_button);
        hangupButton = findView(R.id.hangup_button);
        
        // Bottom container - panel off - control group - try on row/indicator
        tryOnMakeupIndicator = findView(R.id.try_on_makeup_indicator);

        // Bottom container - panel off - control group
        controlGroup = ViewChain.of(
                tryOnMakeup,
                muteButton,
                hangupCenterButton,
                hangupButton
        );

        // Camera preview - main
        mainPreviewContainer = findView(R.id.main_preview_container);
        mainForePreviewOffMaskContainer = findView(R.id.main_fore_preview_off_mask_container);
        mainBackPreviewOffMaskContainer = findView(R.id.main_back_preview_off_mask_container);
        mainPreviewOffMask = findView(R.id.main_preview_off_mask);
        mainPreviewMaskText = findView(R.id.main_preview_mask_text);
        mainPreviewClickArea = findView(R.id.main_preview_click_area);

        // Camera preview - sub 0
        remoteViewPanel0 = findView(R.id.remoteViewPanel0);
        subPreviewOffMask = findView(R.id.sub_preview_off_mask);
        subPreviewMuteIcon = findView(R.id.sub_preview_mute_icon);
        subPreviewMuteOnlyIcon = findView(R.id.sub_preview_mute_only_icon);

        // Camera preview - sub 1
        remoteViewPanel1 = findView(R.id.remoteViewPanel1);
        subPreviewArea = findView(R.id.sub_preview_area);

        // Products
        backgroundMask = findView(R.id.video_consultation_background_mask);
        productsContainer = findView(R.id.video_consultation_products_container);
        // A click that reaches the container itself dismisses the products panel through
        // hideProductsPanel.
        productsContainer.setOnClickListener(this::onProductsContainerClick);

        // Capture
        captureImage = findView(R.id.imgCapture);
        captureArea = findView(R.id.imgCaptureArea);

        // Camera overlay group
        cameraOverlayGroup = ViewChain.withActivity(
                activity,
                R.id.cameraZoomView,
                R.id.focusAreaView
        );

        // Camera off for both participants
        bothCameraOffView = findView(R.id.bothCameraOffView);
        cameraOffOthersAvatar = findView(R.id.cameraOffOthersAvatar);
        cameraOffOthersName = findView(R.id.cameraOffOthersName);
        cameraOffCallDuration = findView(R.id.cameraOffCallDuration);

        // Pre-selected info msg
        preselectedInfo = findView(R.id.preselectedInfo);

        // The widget drives the checkout button and its count view. A successful checkout yields a
        // cart URL, which onCheckout tags and opens in the WebView; the call ID serves as the
        // widget's tag.
        cartWidget = new ShoppingCartWidget.Builder(activity, checkoutCartButton)
                .setCountView(checkoutCartIndicatorText)
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        onCheckout(result);
                    }

                    private void onCheckout(String cartUrl) {
                        // The camera is stopped before the cart page opens; openWebView then calls
                        // setCameraPreviewEnabled(true).
                        stopCamera();
                        topBarController.showShoppingCartTitle();

                        HttpRequest requestPageUrl = new HttpRequest(cartUrl);
                        final boolean isBusinessAccount = meetingInfo.isBusinessAccount;
                        // utm_campaign is the call ID joined by "@" to both account IDs, with the
                        // business side first. For call 42, account 7 and participant 9, a
                        // business account gives 42@7@9 and any other account gives 42@9@7.
                        requestPageUrl.addFormField("utm_campaign", meetingInfo.getCallId() + "@" +
                                (isBusinessAccount ? meetingInfo.accountId + "@" + meetingInfo.getParticipantBcId() :
                                        meetingInfo.getParticipantBcId() + "@" + meetingInfo.accountId));

                        // The tagged URL replaces the original cart URL and is the one logged and
                        // opened.
                        cartUrl = requestPageUrl.buildUrl();
                        Log.d(TAG, "OnCheckoutCartCallback: " + cartUrl);
                        openWebView(cartUrl);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Checkout errors are only logged: no page opens and stopCamera is not
                        // called.
                        Log.e(TAG, "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
                .setTag(meetingInfo.getCallId())
                .build();
        // The BA ID comes from the subclass's getBaId, invoked here during base construction.
        cartWidget.setLiveId(getBaId());

        refreshPreview();
    }

    ////////////////////////////////////////////////////////////////////////
    // Event handler - Bottom buttons
    ////////////////////////////////////////////////////////////////////////

    private void onProductsContainerClick(View view) {
        hideProductsPanel();
    }

    /**
     * Captures a frame, previews it for two seconds, exports it and then hands it to
     * handleCapturedLook. If the camera controller has already been collected, the tap does
     * nothing.
     */
    private class CaptureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }

            // capture() returns a future, and the whole chain below runs only once it completes.
            FutureUtils.attach(cameraCtrl.capture(), new FutureCallback<LiveMakeupCtrl.CaptureResult>() {
                @Override
                public void onSuccess(final LiveMakeupCtrl.CaptureResult captureResult) {
                    onCaptured(captureResult);
                }

                private void onCaptured(final LiveMakeupCtrl.CaptureResult captureResult) {
                    // Show the captured preview
                    captureImage.setImageBitmap(captureResult.bitmap);
                    captureArea.setVisibility(View.VISIBLE);
                    // The two-second hide timer starts as soon as the frame is shown, whatever
                    // happens to the export below.
                    PfCommon.postToMainThreadDelayed(new Runnable() {
                        public void run() {
                            hideCapturePreview();
                        }
                    }, TimeUnit.SECONDS.toMillis(2));

                    // Stores the DEFAULT format under a fixed key, then reads the format for the
                    // status manager's current image ID; Exporter.export uses that format.
                    ViewEngine.getInstance().setExportFormat(-7L, Exporter.ExportFormat.DEFAULT);
                    Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(KernelAccess.statusManager.getImageId());
                    FutureUtils.attach(Exporter.export(captureResult.bitmap, exportFormat), new DefaultFutureCallback<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(final Exporter.ExportResult result) {
                            onExported(result);
                        }

                        public void onExported(Exporter.ExportResult result) {
                            DoNetworkManager.getLogger().logDebug(TAG, "Save image success");
                            Log.d(TAG, "Save image success");

                            // Look saving starts only after the raw capture has been exported
                            // successfully.
                            handleCapturedLook(captureResult);
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            // When the export fails, no look is saved; the capture preview still
                            // hides on its timer.
                            showToast(R.string.camera_save_picture_faild);
                            DoNetworkManager.getLogger().logDebug(TAG, "Save image fail, Throwable: " + t);
                            Log.d(TAG, "Save image fail", t);
                        }
                    });

                }

                private void hideCapturePreview() {
                    captureArea.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(final Throwable t) {
                    // Capture failures are only logged: no preview or toast appears.
                    DoNetworkManager.getLogger().logDebug(TAG, "capture fail, Throwable: " + t);
                    Log.d(TAG, "capture fail", t);
                }
            });
        }
    }

    /**
     * A look is saved only when a face is detected, at least one beauty mode is enabled, the
     * capture is flagged shouldSave and it carries faces. In any other case the exported photo is
     * the only result and the photo_saved toast is shown.
     */
    private void handleCapturedLook(LiveMakeupCtrl.CaptureResult captureResult) {
        if (BeautyRegistry.getCurrent().isFaceDetected() && !BeautyRegistry.getCurrent().getEnabledModes().isEmpty()
                && captureResult.shouldSave && !CollectionUtils.isEmpty(captureResult.faces)) {
            // Keep the face for saving
            StatusManager.getInstance().setFaces(captureResult.faces);

            // The makeup state is built here, on the calling thread, before the look name is
            // generated asynchronously.
            final MakeupState inputMakeupState = LiveMakeupDataBuilder.buildMakeupData();
            // The new look name is generated on an io thread. Success continues into uploadLook;
            // failure clears the pending faces and shows the error.
            PhotoExportHelper.newLookName(io.reactivex.schedulers.Schedulers.io())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe((io.reactivex.functions.Consumer<String>) newLookName -> {
                        uploadLook(inputMakeupState, captureResult, newLookName);
                    }, (io.reactivex.functions.Consumer<Throwable>) e -> {
                        showLookSaveError(e);
                    });

        } else {
            showToast(R.string.photo_saved);
        }
    }

    /**
     * Saves the makeup state and the raw bitmap as a look named newLookName. With
     * CallingThread.ANY the callback may run on any thread, which is why the toast is posted back
     * to the main thread.
     */
    private void uploadLook(MakeupState inputMakeupState, LiveMakeupCtrl.CaptureResult captureResult, String newLookName) throws Exception {
        FutureUtils.attachOn(PhotoExportHelper.saveLook(inputMakeupState, captureResult.bitmap, newLookName,
                        true /*intentRawBitmap*/),
                new DefaultFutureCallback<String>() {
                    @Override
                    public void onSuccess(final String lookId) {
                        onSaved(lookId);
                    }

                    // Record keeping includes preference writes, so it moves to an io thread;
                    // LogErrorConsumer logs any error it throws.
                    public void onSaved(String lookId) {
                        // Add saved look to memory cache
                        io.reactivex.Completable.fromAction((io.reactivex.functions.Action) () -> saveLookRecord(lookId))
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE);
                    }

                    // Changes nothing when the BA ID is zero or the look ID is empty. Otherwise it
                    // makes the saved look current in the beauty registry, clears face detection,
                    // adds the look to the saved-look preferences for this BA ID and, for guests,
                    // also keeps it in savedLookIds.
                    private void saveLookRecord(String lookId) throws Exception {
                        VideoConsultationUtility.Logger2.logInfo(TAG, "[saveLook] look saved.");

                        long baId = getBaId();
                        if (baId == 0 || TextUtils.isEmpty(lookId)) {
                            VideoConsultationUtility.Logger2.logInfo(TAG, "[saveLook] invalid BA ID, saved look map not updated.");
                            return;
                        }

                        BeautyRegistry.getCurrent().setFaceId(lookId);
                        BeautyRegistry.getCurrent().setKey(PanelDataCenter.getLookItem(lookId));
                        BeautyRegistry.getCurrent().setFaceDetected(false);

                        // Add the newly saved look_id into the local saved look list
                        OneOnOnePreferenceHelper.SavedLookPreferences.addSavedLook(baId, lookId);

                        if (meetingInfo.isGuest) {
                            savedLookIds.add(lookId);
                        }

                        // This method runs on an io thread, so the toast is posted back to the
                        // main thread.
                        PfCommon.runOnMainThread(() -> showLookSaved());
                    }

                    private void showLookSaved() {
                        showToast(R.string.look_saved);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        // Failure shows the raw error text in a toast and logs it.
                        Toasts.showText("error:" + t);
                        Log.e(TAG, "[saveLook] failed", t);
                    }

                    @Override
                    public void cleanup() {
                        // Clear the saved faces
                        StatusManager.getInstance().setFaces(Collections.emptyList());
                    }
                },
                CallingThread.ANY);
    }

    /**
     * Error path for look-name generation. It clears the faces kept for saving, as the upload
     * callback's cleanup does, so a failed attempt does not leave them behind.
     */
    private static void showLookSaveError(Throwable throwable) throws Exception {
        // Clear the saving faces
        StatusManager.getInstance().setFaces(Collections.emptyList());

        Toasts.showText("error:" + throwable);
        VideoConsultationUtility.Logger2.logErrorMessage(TAG, "[saveLook] generateOneOnOneLookName failed. " + throwable);
    }

    ////////////////////////////////////////////////////////////////////////
    // Network -- Query data
    ////////////////////////////////////////////////////////////////////////

    final void queryProducts(final BusySession busySession) {
        // In preview mode products come from the preview flow for meetingInfo; otherwise the
        // consult ID and the business-account flag select them. doFinally closes the busy session
        // whether the query succeeds, fails or is disposed.
        io.reactivex.Single<DoNetworkBrand.ProductObjects> queryProductObjects = VideoConsultationUtility.getCurrentInstance().isPreviewMode()
                ? VideoConsultationUtility.getCurrentInstance().doQueryPreviewFlow(meetingInfo) :
                VideoConsultationUtility.getCurrentInstance().doQueryFlow(meetingInfo.getConsultId(), meetingInfo.isBusinessAccount);

        // For makeup-only product types the chain follows loadingSubject and calls
        // onQueryFlowResult for each value it emits; other types emit a single true at once. The
        // subscription is added to the activity, which tracks it as a disposable.
        activity.addDisposable(queryProductObjects
                .flatMapObservable((io.reactivex.functions.Function<DoNetworkBrand.ProductObjects, io.reactivex.ObservableSource<Boolean>>) brandData -> {
                    if (VideoConsultationUtility.getCurrentInstance().productTypes.isMakeupOnly()) {
                        return VideoConsultationUtility.getCurrentInstance().loadingSubject;
                    } else {
                        return io.reactivex.Observable.just(Boolean.valueOf(true));
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doFinally(busySession::close)
                .subscribe(
                        this::onQueryFlowResult,
                        throwable -> onQueryFailed(throwable)
                )
        );
    }

    /**
     * Ignores the emitted flag. Each emission runs onQueryFinished while the camera controller
     * exists, and reports an IllegalStateException through onQueryFailed once it has been
     * collected.
     */
    private void onQueryFlowResult(Boolean ready) throws Exception {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            onQueryFinished(cameraCtrl);
        } else {
            onQueryFailed(new IllegalStateException("mCameraCtrl.get() is null"));
        }
    }

    /**
     * Hook for subclasses, called after products load; the base only logs.
     */
    void onQueryFinished(CameraCtrl cameraCtrl) {
        // Query finished
        DoNetworkManager.getLogger().logDebug(TAG, "doQueryFlow finish");
        Log.d(TAG, "doQueryFlow finish");
    }

    /**
     * A NoConnectionException cause gets a network dialog with a retry action. Any other error
     * shows a message dialog only in debuggable builds; otherwise it is just logged.
     */
    void onQueryFailed(Throwable t) {
        DoNetworkManager.getLogger().logError(TAG, "doQueryFlow error: " + t);
        Log.e(TAG, "doQueryFlow error: ", t);

        if (t.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
            VideoConsultationUtility.showNetworkNotAvailable(activity, VideoConsultBaseUI.this::onNoConnectionRetry);
        } else if (PfCommon.isDebuggable()) {
            final String errorMessage = PfCommon.getContext().getResources().getString(R.string.more_error) + "\n" + t;
            VideoConsultationUtility.showMessage(activity, errorMessage, VideoConsultBaseUI.this::onErrorRetry);
        }
    }

    private void onNoConnectionRetry(DialogInterface dialogInterface, int which) {
        isInCall();
    }

    private void onErrorRetry(DialogInterface dialogInterface, int which) {
        isInCall();
    }

    ////////////////////////////////////////////////////////////////////////
    // Others
    ////////////////////////////////////////////////////////////////////////

    void updateCartIndicator(boolean show) {
        // cartVisibility must already be assigned, since it is not set in this class. The count
        // text is hidden whenever it is empty, even when show is true.
        cartVisibility.setVisibility(show ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(checkoutCartIndicatorText.getText())) {
            checkoutCartIndicatorText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the launching intent's extra keyed by the BACK_TARGET_INTENT string resource,
     * returning null when it is absent.
     */
    final Intent getBackTargetIntent() {
        return activity.getIntent().getParcelableExtra(
                PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_INTENT)
        );
    }

    /**
     * Records the start time, then ticks once a second on the main thread and updates both
     * duration labels while isCallEnded is false. The caller owns the returned Disposable; once
     * the call ends, ticks are filtered out until it is disposed.
     */
    io.reactivex.disposables.Disposable startCallTimer() {
        startNanos.set(System.nanoTime());
        return io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(this::shouldTickTimer)
                .subscribe(this::updateCallDuration, this::logTimerError);
    }

    private boolean shouldTickTimer(Long tick) throws Exception {
        return !isCallEnded();
    }

    private void updateCallDuration(Long tick) throws Exception {
        // Elapsed time comes from the nanoTime difference rather than from the tick count, so late
        // ticks do not drift. For example, 125 seconds after the start formatDuration receives
        // 125000 ms.
        final long elapsedNanos = System.nanoTime() - startNanos.get();
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanos);
        final String message = VideoConsultationUtility.formatDuration(elapsedMillis);
        callDuration.setText(message);
        cameraOffCallDuration.setText(message);
    }

    /**
     * Timer errors only show a debug toast, and per RxJava an error ends the interval.
     */
    private void logTimerError(Throwable throwable) throws Exception {
        Toasts.showDebug(throwable.toString());
    }

    /**
     * Logs the product types, then acts on the provided categories. With none, the panel is left
     * alone. With one, the panel is shown unless the types include ONLY_ONE_MAKEUP and there are
     * no live categories. With several, the panel is shown and the categories go to the category
     * controller.
     */
    void checkProvidedCategoriesAndShowPanel() {
        VideoConsultationUtility.Logger2.logDebug(TAG,
                "[checkProvidedCategoriesAndShowMakeupPanel] " +
                        "by productPanelTypeHelper productTypeEnumSet: " +
                        VideoConsultationUtility.getCurrentInstance().productTypes.describe());

        final VideoConsultationUtility currentInstance = VideoConsultationUtility.getCurrentInstance();
        final VideoConsultationUtility.ProductTypeSet productTypeEnumSet = currentInstance.productTypes;
        final List<LiveCategoryCtrl.LiveCategory> providedCategories = VideoConsultationUtility.getCurrentInstance().getCategoriesForProductTypes();
        if (providedCategories.isEmpty()) {
            return;
        }

        if (providedCategories.size() == 1) {
            if (productTypeEnumSet.hasProductType(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP) &&
                    !currentInstance.hasLiveCategories()) {
                return;
            }
            updateOnlyPanelContainer();
        }
        else {
            updateOnlyPanelContainer();
            // Requires the camera controller to still exist, because the weak reference is
            // dereferenced directly here and below.
            cameraCtrlRef.get().getCategoryCtrl().setCategories(providedCategories);
        }

        // Hide panel view if web view is opened
        cameraCtrlRef.get().getCategoryCtrl().setRecyclerVisibility(isWebViewOpened() ? View.GONE : View.VISIBLE);
    }

    /**
     * While the WebView is open, both bottom areas stay hidden. Otherwise the camera panel is
     * shown, and so is the bottom container unless the launching intent sets
     * WITHOUT_BOTTOM_CONTAINER; missing extras count as false.
     */
    void updateOnlyPanelContainer() {
        final boolean isWithoutBottomContainer;
        VideoConsultationUtility.Logger2.logDebug(TAG, "[isOnlyPanelContainer] isWebViewOpened=" + isWebViewOpened());
        if (isWebViewOpened()) {
            bottomGroup.hide();
            return;
        }

        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            isWithoutBottomContainer = extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);
        } else {
            isWithoutBottomContainer = false;
        }

        bottomContainer.setVisibility(isWithoutBottomContainer ? View.GONE : View.VISIBLE);
        cameraPanelContainer.setVisibility(View.VISIBLE);
    }

    public ShoppingCartWidget getCartWidget() {
        return cartWidget;
    }

    ////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////

    <V extends View> V findView(int id) {
        // The caller's variable type fixes V, so a mismatched view type fails with
        // ClassCastException at the assignment, and an unknown ID gives null.
        return activity.findViewById(id);
    }

    /**
     * Returns true only when it starts a hide animation, which needs a visible container and a
     * passing feature gate. The container and the mask become GONE only when their animations end,
     * so a second call during the slide starts the animations again.
     */
    boolean hideProductsPanel() {
        if (productsContainer == null) {
            return false;
        }

        if ((productsContainer.getVisibility() == View.VISIBLE) && featureGate.pass()) {
            final Animation animationBottom = AnimationUtils.loadAnimation(PfCommon.getContext(), R.anim.slide_out_bottom);
            final Animation animationFadeOut = AnimationUtils.loadAnimation(PfCommon.getContext(), R.anim.bc_fade_out);
            animationBottom.setAnimationListener(new ViewAnimationUtils.NoOpAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Product show events are sent as the panel starts to slide out.
                    productsFragment.sendProductShowEvents();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    productsContainer.setVisibility(View.GONE);
                }
            });
            animationFadeOut.setAnimationListener(new ViewAnimationUtils.NoOpAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    backgroundMask.setVisibility(View.GONE);
                }
            });
            productsContainer.startAnimation(animationBottom);
            backgroundMask.startAnimation(animationFadeOut);

            return true;
        }
        return false;
    }

    /**
     * The negative button confirms: it dismisses the dialog, then runs handler. The positive
     * button only dismisses, and nothing runs if the dialog closes any other way.
     */
    void confirmHangUp(final Runnable handler) {
        new AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setNegativeButton(R.string.yes_hang_up, (dialogInterface, i) -> {
                    onHangUpConfirmed(handler, dialogInterface, i);
                })
                .setPositiveButton(R.string.camera_live_preview_disable, (dialog, which) -> {
                    onHangUpCancelled(dialog, which);
                })
                .setTitleRes(R.string.end_this_call)
                .applyFlatStyle()
                .show();
    }

    private static void onHangUpConfirmed(Runnable handler, DialogInterface dialogInterface, int i) {
        VideoConsultationUtility.Logger2.logDebug(TAG, "hangUpWithConfirmDialog clicked");
        dialogInterface.dismiss();
        handler.run();
    }

    private static void onHangUpCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Configures the WebView that openWebView has just created. It sets URL interception, the
     * JsBridge object exposed as _WebView, JavaScript, DOM and database storage, caching, and a
     * user agent extended with the package name, version name and a device ID.
     */
    private void setupWebView() {
        if (webView == null) {
            Log.e(TAG, "setupWebView, mWebView is null!");
            return;
        }

        webView.setWebViewClient(new WebViewClient() {

            // Created lazily on the first host no other branch matches, then reused for this
            // WebView's client.
            private UrlSchemeHandler schemeHandler;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished URL is remembered so closeWebView can collect its cookies.
                loadedPages.add(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String cartUrl) {
                // When the gate fails, returning false lets the WebView load every URL itself.
                if (!featureGate.pass()) {
                    return false;
                }

                final Uri uri;
                try {
                    Log.d(TAG, "WebView shouldOverrideUrlLoading:" + (cartUrl != null ? cartUrl : "null"));
                    uri = Uri.parse(cartUrl);
                    if (uri == null) {
                        return false;
                    }

                    // Order matters: app hosts are checked before schemes, so a recognised host is
                    // handled whatever its scheme.
                    if (handleHostAction(uri)) {
                        return true;
                    }

                    if (handleSchemeAction(uri)) {
                        return true;
                    }
                } catch (NullPointerException ignored) {
                    return true;
                }

                // Give the request back to Android system
                final String scheme = uri.getScheme();
                // http and https URLs return false and load in place; for those the && stops
                // before Intents.openUri is called. Any other URL goes to the system, and the
                // result says whether it was opened there; for example, an https page loads in the
                // WebView while a tel: URI is handed to the system.
                return !(!TextUtils.isEmpty(scheme) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
                        && Intents.openUri(activity, uri);
            }

            // Compares the host with string resources. The back host closes the WebView; the
            // layout host sets top bar visibility from discovertopbar; the redirect host forwards
            // the URI to DeepLinkActivity; the web-ready host marks the JS handler ready. Any
            // other host is offered to the cart event handler, and true means the URL was
            // consumed.
            private boolean handleHostAction(Uri uri) {
                Log.i(TAG, "askShouldOverrideUrlLoading uri=" + uri);
                // Apply action
                final String host = uri.getHost();
                if (host != null) {
                    if (host.equals(DisplayUtils.getString(R.string.bc_host_action_back))) {
                        closeWebView();
                        return true;
                    } else if (host.equals(DisplayUtils.getString(R.string.bc_host_layout))) {
                        // discovertopbar=true shows the top bar. If the parameter is missing, the
                        // top bar is hidden.
                        final boolean showTopBar = uri.getBooleanQueryParameter("discovertopbar",
                                false);
                        topBarController.setTopBarHidden(!showTopBar);
                        return true;
                    } else if (host.equals(DisplayUtils.getString(R.string.bc_host_action_redirect))) {
                        Intent intent = new Intent().setClass(activity, DeepLinkActivity.class).setData(uri);
                        activity.startActivity(intent);
                        return true;
                    } else if (host.equals(DisplayUtils.getString(R.string.host_web_ready))) {
                        webJsHandler.markReady();
                        return true;
                    } else {
                        // The handler needs the cart store, so it is built only when the widget
                        // exists.
                        if (schemeHandler == null && cartWidget != null) {
                            schemeHandler = new YcsShopFragment.CartEventHandler("ymk", cartWidget.getCartStore());
                        }
                        if (schemeHandler != null) {
                            if (schemeHandler.handle(uri)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            // Of the four recognised schemes, only ymk is acted on: it is re-sent as an
            // ACTION_VIEW intent, with BACK_TARGET_FINISH set when the parsed deep link has a
            // parameter. The others return false and reach the system hand-off in
            // shouldOverrideUrlLoading.
            private boolean handleSchemeAction(Uri uri) {
                final String scheme = uri.getScheme();
                if (scheme != null) {
                    if (StringUtils2.equalsIgnoreCase("ymk", scheme) ||
                            StringUtils2.equalsIgnoreCase("ycsbc", scheme) ||
                            StringUtils2.equalsIgnoreCase(DisplayUtils.getString(R.string.bc_scheme), scheme) ||
                            StringUtils2.equalsIgnoreCase(DisplayUtils.getString(R.string.bc_scheme_ybc), scheme)) {
                        final DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);

                        // Re-assign YMK deep link
                        if (StringUtils2.equalsIgnoreCase("ymk", scheme)) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            if (!TextUtils.isEmpty(result.param)) {
                                intent.putExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), true);
                            }
                            activity.startActivity(intent);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach notifyVideoEnd through the _WebView object.
        webView.addJavascriptInterface(new JsBridge(), "_WebView");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // The page sees the default agent followed by a parenthesised group of package name,
        // version name and device ID.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " (" +
                Globals.getInstance().getPackageName() + " " + AppVersionInfo.getVersionName() + " " + UMAUniqueID.getId(PfCommon.getContext()) + ")");
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Web databases are kept in the app's private database directory.
        webSettings.setDatabasePath(PfCommon.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        final File webViewCacheDir = WebViewerActivity.getWebViewCacheDir(Globals.getInstance());
        // The app cache path is set only when the cache directory is available.
        if (webViewCacheDir != null) {
            webSettings.setAppCachePath(webViewCacheDir.getPath());
        }
        // applyCacheMode overwrites this setting. When the device is offline it falls back to
        // LOAD_CACHE_ELSE_NETWORK.
        final int cacheMode = WebSettings.LOAD_DEFAULT;
        webSettings.setCacheMode(cacheMode);
        applyCacheMode(webSettings, cacheMode);
    }

    /**
     * Only LOAD_DEFAULT is adjusted: with no network it becomes LOAD_CACHE_ELSE_NETWORK, so cached
     * pages can still show offline. Explicit modes pass through unchanged, and null settings are
     * ignored.
     */
    private static void applyCacheMode(WebSettings settings, int cacheMode) {
        if (settings != null) {
            if (cacheMode == WebSettings.LOAD_DEFAULT && !NetworkErrorUtils.isNetworkAvailable()) {
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
            }
            Log.d("WebView updateCacheMode:" + cacheMode);
            settings.setCacheMode(cacheMode);
        }
    }

    /**
     * Each ItemAction callback passes its item's URI and tracking operation to
     * openWebViewForAction. The activity argument is not used; the WebView is built on this UI's
     * own activity.
     */
    @Override
    public void openCart(Activity activity, SkuUnit2.ItemHolder<?> holder) {
        openWebViewForAction(holder.getUri(), holder, YMK1To1TryoutEvent.Operation.SHOP_NOW);
    }

    @Override
    public void openDetail(Activity activity, SkuUnit2.ItemHolder<?> holder) {

    }

    @Override
    public void openFreeSample(Activity activity, SkuUnit2.ItemHolder<?> holder) {
        openWebViewForAction(holder.getFreeSampleUri(), holder, YMK1To1TryoutEvent.Operation.FREE_GIFT);
    }

    @Override
    public void openMoreInfo(Activity activity, SkuUnit2.ItemHolder<?> holder) {
        openWebViewForAction(holder.getMoreInfoUri(), holder, YMK1To1TryoutEvent.Operation.MORE_INFO);
    }

    /**
     * Chooses the URL to open. A URI with a query uses its RedirectUrl field, or else the decoded
     * redirect extracted from the URI, and HideTopBar and ShowYMKTitle then control the top bar. A
     * URI without a query is used as is, unless it is an action URL. When no URL results, the
     * method only logs and shows a debug toast.
     */
    private void openWebViewForAction(URI uri, SkuUnit2.ItemHolder<?> holder, YMK1To1TryoutEvent.Operation operation) {
        String url = null;
        if (isValidUri(uri)) {
            if (!TextUtils.isEmpty(uri.getQuery())) {
                HttpRequest request = new HttpRequest(uri.toString());
                String redirectUrl = request.getFormField("RedirectUrl");
                final String hideTopBar = request.getFormField("HideTopBar");
                final String showYmkTitle = request.getFormField("ShowYMKTitle");

                if (TextUtils.isEmpty(redirectUrl)) {
                    redirectUrl = UrlUtils.extractRedirect(uri.toString());
                    redirectUrl = UrlUtils.decode(redirectUrl);
                }
                if (!TextUtils.isEmpty(redirectUrl)) {
                    topBarController.showSearchBar(redirectUrl);
                    // The top bar is hidden when HideTopBar is absent or parses as "true",
                    // compared case-insensitively. Any other value shows it.
                    topBarController.setTopBarHidden(TextUtils.isEmpty(hideTopBar) || Boolean.valueOf(hideTopBar));
                    // Boolean.valueOf is case-insensitive, so "TRUE" shows the app title while
                    // "yes" or an absent field does not.
                    topBarController.showAppTitle(!TextUtils.isEmpty(showYmkTitle) && Boolean.valueOf(showYmkTitle));
                    url = redirectUrl;
                }

            } else if (!ActionUrlHelper.isActionUrl(uri.toString())) {
                // Plain URLs without a query open with the top bar hidden and the search bar
                // showing the URL.
                topBarController.showSearchBar(uri.toString());
                topBarController.setTopBarHidden(true);
                url = uri.toString();
            }
        }

        if (url != null) {
            // Every page opened this way gets hideTryItBtn=true appended.
            url = ActionUrlHelper.appendQuery(url, "hideTryItBtn=true");
            openWebView(url);
        } else {
            String msg = "[openWebView] item action: open url failed, ";
            msg += "SKU ID:" + holder.getSkuId() + ", action: " + operation.name + ", url: " + uri;
            Log.d(TAG, msg);
            Toasts.showDebug(msg);
        }
    }

    /**
     * Builds a fresh WebView on each call and replaces whatever the container held. The JS handler
     * receives a view-shown event and, when the cart has a snapshot, its name and ID before the
     * page loads.
     */
    void openWebView(String url) {
        webView = new PfWebView(activity);
        webJsHandler = new JsEventDispatcher(webView);
        YouCamEvent.sendViewShowed(webJsHandler);

        final ShoppingCartWidget _cartWidget = cartWidget;
        if (_cartWidget != null) {
            final Models.Item cart = _cartWidget.getCartStore().getCartSnapshot();
            if (cart != null) {
                YouCamEvent.sendCartUpdated(webJsHandler, cart.getName(), cart.getId());
            }
        }
        webViewContainer.removeAllViews();
        webViewContainer.addView(webView);
        setupWebView();
        // The client and settings are applied before loadUrl, so the first navigation is already
        // intercepted.
        webView.loadUrl(url);
        // Pairs with the setCameraPreviewEnabled(false) call in closeWebView.
        setCameraPreviewEnabled(true);
    }

    /**
     * The open state is read from the component's visibility, not from whether webView is
     * non-null.
     */
    boolean isWebViewOpened() {
        return webViewComponent.getVisibility() == View.VISIBLE;
    }

    /**
     * Needs a visible component and an existing WebView; otherwise it logs and returns. It sends
     * view-hidden to the page before destroying it, then joins the cookies of the loaded pages
     * with "; ", skipping pages without cookies, and stores the result in the cart store. For
     * example, pages holding a=1 and b=2 give a=1; b=2.
     */
    void closeWebView() {
        if (!isWebViewOpened() || webView == null) {
            Log.e(TAG, "closeWebView error, isWebViewOpened="
                    + isWebViewOpened() + " mWebView=" + webView);
            return;
        }
        // Must run while webJsHandler is still set, since it is nulled just below.
        YouCamEvent.sendViewHided(webJsHandler);

        webView.clearHistory();
        webViewContainer.removeAllViews();
        webView.destroy();
        webView = null;
        webJsHandler = null;
        final StringBuilder cookieBuilder = new StringBuilder();
        for (String url : loadedPages) {
            String cookieString = cookieManager.getCookie(url);
            if (!TextUtils.isEmpty(cookieString)) {
                if (cookieBuilder.length() > 0) {
                    cookieBuilder.append("; ");
                }
                cookieBuilder.append(cookieString);
            }
        }

        // Set merged cookie
        cartWidget.getCartStore().setCookieString(cookieBuilder.toString());
        setCameraPreviewEnabled(false);
    }

    private static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    /**
     * Switches the camera and reports SWITCH_CAM. If the controller has been collected, the tap
     * does nothing.
     */
    private class SwitchCamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }
            cameraCtrl.switchCamera();
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
        }
    }

    static boolean isNotEmpty(CharSequence str) {
        return !TextUtils.isEmpty(str);
    }

    ////////////////////////////////////////////////////////////////////////
    // Life cycle management
    ////////////////////////////////////////////////////////////////////////

    private class JsBridge {

        /**
         * WebView calls JavaScript interface methods on a background thread, so the work is posted
         * to the main looper.
         */
        @JavascriptInterface
        public void notifyVideoEnd() {
            new Handler(Looper.getMainLooper()).post(() -> onVideoEnded());
        }

        private void onVideoEnded() {
        }
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    /**
     * Resume and pause send view-shown and view-hidden events, but only while a WebView is open.
     */
    public void onResume() {
        Log.d(TAG, "onResume");

        // Send view show event to Javascript
        if (webJsHandler != null) {
            YouCamEvent.sendViewShowed(webJsHandler);
        }
    }

    public void onPause() {
        Log.d(TAG, "onPause");

        // Send view hide event to Javascript
        if (webJsHandler != null) {
            YouCamEvent.sendViewHided(webJsHandler);
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        topBarController.unregisterListener();
    }

    /**
     * Does nothing when the container is missing or the gate fails. Otherwise it installs a new
     * products fragment bound to this session, passing the look's product info as a string (empty
     * when the look is unknown), the BA flag and a hidden look section, then slides the panel in
     * over a fading mask.
     */
    public void showLookProducts(String look_id, boolean isBA) {
        if (productsContainer == null || !featureGate.pass()) return;
        productsFragment = new ProductsBottomBarFragment();
        productsFragment.setConsultationSession(this);

        QueryProductByLookResponse lookInfo = VideoConsultationUtility.getCurrentInstance().getLookProduct(look_id);
        Bundle bundle = new Bundle();
        bundle.putString("KEY_LOOK_INFO", lookInfo == null ? "" : lookInfo.toString());
        bundle.putBoolean("KEY_IS_BA", isBA);
        bundle.putBoolean("KEY_SHOW_LOOK_SECTION", false);
        productsFragment.setArguments(bundle);

        // commitAllowingStateLoss lets the transaction run even after the activity's state has
        // been saved.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.video_consultation_products_container, this.productsFragment)
                .commitAllowingStateLoss();

        final Animation animationBottom = AnimationUtils.loadAnimation(PfCommon.getContext(), R.anim.slide_in_bottom);
        final Animation animationFadeIn = AnimationUtils.loadAnimation(PfCommon.getContext(), R.anim.bc_fade_in);

        backgroundMask.setVisibility(View.VISIBLE);
        backgroundMask.startAnimation(animationFadeIn);
        productsContainer.setVisibility(View.VISIBLE);
        productsContainer.startAnimation(animationBottom);
    }

    /**
     * Sets the text on the layout's own toast view and shows it through DialogUtils, instead of
     * using a system toast.
     */
    public void showToast(int stringResId) {
        customToast.setText(stringResId);
        DialogUtils.show(customToast);

    }

    /**
     * An empty brand ID skips the request, and an ID that is not a number makes Long.parseLong
     * throw NumberFormatException. The logo is set only when the result, its extra info and a
     * non-empty logo URL are all present.
     */
    void loadBrandLogo(String brandId) {
        if (TextUtils.isEmpty(brandId)) {
            return;
        }
        DoNetworkBrand.getBrand(Long.parseLong(brandId)).then(new PromisedTask.ResultCallback<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>() {
            @Override
            protected void onDone(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                onBrandResult(result);
            }

            protected void onBrandResult(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                if (result != null && result.getResult() != null && result.getResult().getExtraInfo() != null
                        && !TextUtils.isEmpty(result.getResult().getExtraInfo().getLogoUrl())) {
                    brandLogo.setImageURI(Uri.parse(result.getResult().getExtraInfo().getLogoUrl()));
                }
            }
        });
    }

    /**
     * Callbacks
     */
    public abstract void onLookIdReceived(String look);

    /**
     * Both retry handlers call this after a failed query.
     */
    public abstract boolean isInCall();

    public abstract boolean isInPreviewMode();

    abstract void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation);

    abstract void onProductItemAction(SkuUnit2 sku, int action);

    /**
     * Camera
     */
    abstract void refreshPreview();

    /**
     * Called before the cart checkout page opens.
     */
    public abstract void stopCamera();

    abstract BaseGLFilter getGpuPreview();

    abstract boolean isCameraOn();

    abstract boolean isCameraSwitching();

    abstract void onCameraReady();

    public abstract boolean isCallConnected();

    public abstract void releaseCamera();

    /**
     * The call timer checks this every second and stops updating the duration once it returns
     * true.
     */
    abstract boolean isCallEnded();

    public abstract void startPreview();

    abstract void pauseCamera();

    /**
     * Called with true when a WebView opens and with false when it closes.
     */
    abstract void setCameraPreviewEnabled(boolean enable);

    public abstract void showLookId(String look);

    /**
     * Called from the constructor for the cart widget and from saveLookRecord on an io thread.
     * Zero means there is no BA, and then no look record is kept.
     */
    abstract long getBaId();

    abstract FilterRenderer.FrameReadyListener<? super FilterRenderer.YuvFrame> getCaptureSource();

    /**
     * Message handling
     */
    abstract void registerMessageHandler(Class<? extends BaseMessage> msgType,
                                         MessageHelper.MessageListener<? extends BaseMessage> listener);

    abstract void unregisterMessageHandler(Class<? extends BaseMessage> msgType,
                                           MessageHelper.MessageListener<? extends BaseMessage> listener);

    abstract ListenableFuture<Void> handleMessage(BaseMessage incomingMessage);

    abstract ListenableFuture<Void> handleError(MessageHelper.Error error);

    /**
     * Layout is changed.
     */
    void onLayoutChanged(int w, int h) {

    }
}
