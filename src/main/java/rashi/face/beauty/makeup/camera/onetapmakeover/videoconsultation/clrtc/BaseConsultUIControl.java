package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.BaseGLFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneDuringTheCallEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ConsultMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

import ui.dialogs.AlertDialog;

/**
 * Base of the one-to-one consult screen that VideoConsultationUIControl drives. It binds the
 * consult views of the activity's layout, keeps the meeting info of the intent, the cart and the
 * in-call web view, and hands the call-specific parts (messages, media, live views) to the
 * subclass.
 */
abstract class BaseConsultUIControl {
    private static final String TAG = "BaseConsultUIControl";

    /**
     * Held weakly so this UI does not keep the camera controller alive.
     */
    final WeakReference<CameraCtrl> cameraCtrlRef;
    final BaseFragmentActivity activity;
    final MeetingInfo meetingInfo;
    /**
     * Passes while the activity is neither finishing nor destroyed.
     */
    final HangupFilters.HangupFilter lifecycleGate;
    final ShoppingCartWidget shoppingCart;
    /**
     * The looks saved during the call, handed to the calling history of a guest.
     */
    final ArrayList<String> savedLooks = new ArrayList<>();

    // Previews
    final ViewGroup cameraPreviewContainer;
    final View pipPreview;
    final View pipDecoration;
    final View normalModeMask;
    final View switchedModeMask;
    final ViewGroup normalIndicatorLayout;
    final ViewGroup switchedIndicatorLayout;
    final View consultOverlay;
    final View primaryCameraOffView;
    final View secondaryCameraOffView;
    final TextView cameraOffText;
    final View camerasOffNotice;
    final View placeholderMutedIcon;
    final View mutedIcon;
    final View loadingView;

    // Ring panel
    final TextView ringOtherSideName;
    final ImageView otherSideAvatar;

    // Live views
    final TextView otherSideNameText;
    final View otherSideNameBackground;
    final TextView callTimerText;
    final ImageView effectButton;
    final View productButton;
    final View shareButton;
    final View flipCameraButton;
    final TextView statusText;
    final TextView teachingModeLabel;
    final View tryMoreInvitation;
    ViewChain liveViews = ViewChain.EMPTY;

    // Buttons
    final ViewChain topBar;
    final View hangUpButton;
    final View microphoneButton;
    final View cameraButton;
    final View panelButton;
    final View panelLeaveButton;
    final View leaveButton;

    // Panels
    final ViewChain livePanel;
    final View panelDismissArea;
    final View bottomContainer;
    final View categoryPanel;
    final View productListView;

    // Web view
    private final View webViewContainer;
    final WebView webView;

    private ConsultMode consultMode;

    /**
     * The activity must already have its content view set and MEETING_INFO in its intent.
     */
    BaseConsultUIControl(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        this.activity = activity;
        this.cameraCtrlRef = new WeakReference<>(cameraCtrl);
        this.lifecycleGate = HangupFilters.forActivity(activity);
        this.meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");

        cameraPreviewContainer = findView(R.id.cameraPreviewContainer);
        pipPreview = findView(R.id.pipPreview);
        pipDecoration = findView(R.id.pipDecoration);
        normalModeMask = findView(R.id.normalModeMask);
        switchedModeMask = findView(R.id.switchedModeMask);
        normalIndicatorLayout = findView(R.id.normalIndicatorLayout);
        switchedIndicatorLayout = findView(R.id.switchedIndicatorLayout);
        consultOverlay = findView(R.id.consultOverlay);
        primaryCameraOffView = findView(R.id.primaryCameraOffView);
        secondaryCameraOffView = findView(R.id.secondaryCameraOffView);
        cameraOffText = findView(R.id.cameraOffText);
        camerasOffNotice = findView(R.id.camerasOffNotice);
        placeholderMutedIcon = findView(R.id.placeholderMutedIcon);
        mutedIcon = findView(R.id.mutedIcon);
        loadingView = findView(R.id.loadingView);

        ringOtherSideName = findView(R.id.ringOtherSideName);
        otherSideAvatar = findView(R.id.otherSideAvatar);

        otherSideNameText = findView(R.id.otherSideNameText);
        otherSideNameBackground = findView(R.id.otherSideNameBackground);
        callTimerText = findView(R.id.callTimerText);
        effectButton = findView(R.id.effectButton);
        productButton = findView(R.id.productButton);
        shareButton = findView(R.id.shareButton);
        flipCameraButton = findView(R.id.flipCameraButton);
        statusText = findView(R.id.statusText);
        teachingModeLabel = findView(R.id.teachingModeLabel);
        tryMoreInvitation = findView(R.id.tryMoreInvitation);

        topBar = ViewChain.of(findView(R.id.consultTopBar));
        hangUpButton = findView(R.id.hangUpButton);
        microphoneButton = findView(R.id.microphoneButton);
        cameraButton = findView(R.id.cameraButton);
        panelButton = findView(R.id.panelButton);
        panelLeaveButton = findView(R.id.panelLeaveButton);
        leaveButton = findView(R.id.leaveButton);

        livePanel = ViewChain.of(findView(R.id.livePanel));
        panelDismissArea = findView(R.id.panelDismissArea);
        bottomContainer = findView(R.id.bottomContainer);
        categoryPanel = findView(R.id.liveCameraCategoryContainer);
        productListView = findView(R.id.productListView);

        webViewContainer = findView(R.id.consultWebViewContainer);
        webView = findView(R.id.consultWebView);

        shoppingCart = new ShoppingCartWidget.Builder(activity, findView(R.id.checkoutCart))
                .setCountView(findView(R.id.checkoutCartIndicatorText))
                .setClickListener(view -> onCartClicked())
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String cartUrl) {
                        openWebView(cartUrl);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "checkout failed", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
                .setTag(meetingInfo.getCallId())
                .build();
    }

    final <V extends View> V findView(int id) {
        return activity.findViewById(id);
    }

    static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    // ---- messages and call state, supplied by the subclass ----

    abstract ListenableFuture<Void> sendMessage(BaseMessage message);

    abstract ListenableFuture<Void> sendAck(MessageHelper.Error error);

    abstract void registerMessageListener(Class<? extends BaseMessage> messageClass,
            MessageHelper.MessageListener<? extends BaseMessage> listener);

    abstract void unregisterMessageListener(Class<? extends BaseMessage> messageClass,
            MessageHelper.MessageListener<? extends BaseMessage> listener);

    abstract boolean isWaitingAck();

    abstract boolean isEnded();

    abstract boolean isBeautyAdvisor();

    public abstract boolean isTeachingMode();

    abstract long getBaId();

    abstract void logDuringCallEvent(YMKOneToOneDuringTheCallEvent.Operation operation);

    /**
     * Fills liveViews: the views shown only while the call is live.
     */
    abstract void setupLiveViews();

    abstract void onZoomChanged(boolean zoom);

    abstract void onVideoSizeChanged(int videoWidth, int videoHeight);

    abstract void applyConsultEffects();

    abstract void resumeCamera();

    abstract void pauseCamera();

    abstract BaseGLFilter getFilter();

    abstract FilterRenderer.FrameReadyListener<? super FilterRenderer.YuvFrame> getFrameListener();

    public abstract void onCartClicked();

    public abstract void onProductListShown();

    public abstract void onAddToCart(String productId);

    public abstract void onProductShown(String productId);

    public abstract boolean onBackPressed();

    /**
     * The consult camera also shoots, unless a subclass says otherwise.
     */
    public boolean isPreviewOnly() {
        return false;
    }

    // ---- shared behaviour ----

    final void setConsultMode(ConsultMode mode) {
        consultMode = mode;
    }

    final ConsultMode getConsultMode() {
        return consultMode;
    }

    void setLiveViewsVisible(boolean visible) {
        liveViews.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The camera's panels are built: the consult's makeup goes on it.
     */
    void onCameraCtrlReady(CameraCtrl cameraCtrl) {
        if (lifecycleGate.pass()) {
            applyConsultEffects();
        }
    }

    /**
     * A makeup effect was applied from the panel: the panel stays, the invitation buttons go.
     */
    void onEffectApplied() {
        panelButton.setVisibility(View.GONE);
        tryMoreInvitation.setVisibility(View.GONE);
    }

    /**
     * Opens the live panel in place of the panel buttons.
     */
    void openPanel() {
        panelButton.setVisibility(View.GONE);
        panelLeaveButton.setVisibility(View.GONE);
        livePanel.show();
    }

    /**
     * Closes the product list when it is open. True when there was one to close.
     */
    boolean closeFindSku() {
        if (productListView != null && productListView.getVisibility() == View.VISIBLE) {
            productListView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    boolean isWebViewOpen() {
        return webViewContainer != null && webViewContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The page covers the live views until closeWebView.
     */
    void openWebView(String url) {
        setLiveViewsVisible(false);
        webViewContainer.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    void closeWebView() {
        webView.stopLoading();
        webViewContainer.setVisibility(View.GONE);
        setLiveViewsVisible(true);
    }

    /**
     * The cart badge follows the cart from the widget's construction on; disposing the returned
     * disposable stops it.
     */
    final Disposable startCartSync() {
        return Disposables.fromAction(shoppingCart::unsubscribeCartChanges);
    }

    /**
     * The intent of the screen named as this activity's back target.
     */
    final Intent createUserIntent() {
        final Class<?> backTarget = (Class<?>) activity.getIntent()
                .getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS));
        return new Intent(activity, backTarget);
    }

    /**
     * The negative button hangs up and runs the action; the positive one keeps the call.
     */
    final void confirmLeave(final Runnable leaveAction) {
        new AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setNegativeButton(R.string.yes_hang_up, (dialog, which) -> {
                    dialog.dismiss();
                    leaveAction.run();
                })
                .setPositiveButton(R.string.camera_live_preview_disable, (dialog, which) -> dialog.dismiss())
                .setTitleRes(R.string.end_this_call)
                .applyFlatStyle()
                .show();
    }

    final void showToast(int textResId) {
        Toasts.showResource(textResId);
    }

    // ---- activity life cycle ----

    public void onStart() {
    }

    public void onResume() {
        resumeCamera();
    }

    public void onPause() {
        pauseCamera();
    }

    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }
}
