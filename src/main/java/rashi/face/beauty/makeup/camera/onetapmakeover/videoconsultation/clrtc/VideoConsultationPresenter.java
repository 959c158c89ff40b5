/*
 * Runs the video consultation screen in preview-only mode, with no live call behind it. On
 * construction it hides the control group, shows the cart indicator, runs the query-finished steps
 * directly, wires the back button to leave for home, and ties the call timer's disposable to the
 * activity. Preview and capture frames both go to one VideoConsultationStreamingFilter that this
 * class owns. The camera lifecycle hooks do nothing and report the camera as off, message and
 * error handling fail with "not implemented", and back navigation steps through the web view, then
 * the product panel, then the home screen.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.content.Context;
import android.view.View;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.clgpuimage.BaseGLFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.ViewChain;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneDuringTheCallEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;

import ui.dialogs.AlertDialog;

public class VideoConsultationPresenter extends VideoConsultBaseUI {
    private final VideoConsultationStreamingFilter streamingFilter;

    VideoConsultationPresenter(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
        this.streamingFilter = new VideoConsultationStreamingFilter();

        updateCartIndicator(true);
        controlGroup.gone();

        // Called directly instead of waiting for a query result, so preview mode, the category
        // panel and the dialog all appear as soon as the presenter is created.
        onQueryFinished(cameraCtrl);

        backButton.setOnClickListener(v -> onProductsContainerClick(v));

        // Adding the disposable to the activity ties the timer's subscription to the activity's
        // lifetime.
        activity.addDisposable(startCallTimer());
        loadBrandLogo(meetingInfo.getDefaultBrandId());
    }

    private void onProductsContainerClick(View v) {
        exitActivity();
    }

    private void showPreviewModeDialog() {
        new AlertDialog.StyledBuilder(activity)
                .setTitleRes(R.string.preview_mode)
                .setMessage(R.string.enter_preview_mode_message)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }

    @Override
    void onQueryFinished(CameraCtrl cameraCtrl) {
        super.onQueryFinished(cameraCtrl);
        cameraCtrl.enterPreviewMode();
        checkProvidedCategoriesAndShowPanel();
        showPreviewModeDialog();
    }

    @Override
    void onQueryFailed(Throwable throwable) {
        super.onQueryFailed(throwable);
        showPreviewModeDialog();
    }

    @Override
    void refreshPreview() {
        // Hides the sub-preview, the other participant's name and the panel hang-up button, and
        // sets cartVisibility to the chain of views that are toggled together.
        subPreviewArea.setVisibility(View.GONE);
        othersName.setVisibility(View.GONE);
        hangupButtonWhenPanelOpen.setVisibility(View.GONE);
        cartVisibility = ViewChain.of(switchCamButton, backButton, previewModeText, checkoutCartButton, checkoutCartIndicatorText, callDuration, brandLogo);
    }

    @Override
    void setCameraPreviewEnabled(boolean cameraPreviewEnabled) {
        // The cart indicator is shown only while camera preview is disabled. Enabling preview
        // shows the web view and hides the camera panel and bottom group; disabling it hides the
        // web view and brings the category panel back.
        updateCartIndicator(!cameraPreviewEnabled);
        if (cameraPreviewEnabled) {
            webViewComponent.setVisibility(View.VISIBLE);
            cameraPanelContainer.setVisibility(View.INVISIBLE);
            bottomGroup.hide();
        } else {
            webViewComponent.setVisibility(View.INVISIBLE);
            checkProvidedCategoriesAndShowPanel();
        }
    }

    @Override
    public void showLookProducts(String lookId, boolean scrollToTop) {
        // The click area is made visible before the base class shows the products.
        mainPreviewClickArea.setVisibility(View.VISIBLE);
        super.showLookProducts(lookId, scrollToTop);
    }

    @Override
    public boolean isCallConnected() {
        // A null meetingInfo counts as not connected.
        return meetingInfo != null && meetingInfo.isConnected;
    }

    @Override
    BaseGLFilter getGpuPreview() {
        return streamingFilter;
    }

    @Override
    public boolean isInCall() {
        // When the feature gate passes, the back action is always consumed. The order is: web view
        // history first, then closing the web view, then hiding the products panel, and finally
        // leaving for home. When the gate fails, the method returns false and takes no action.
        if (featureGate.pass()) {
            if (isWebViewOpened()) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeWebView();
                }
                return true;
            } else {
                if (hideProductsPanel()) {
                    return true;
                }
                exitActivity();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void startPreview() {
        // do nothing
    }

    @Override
    public boolean isInPreviewMode() {
        // This presenter always reports preview mode.
        return true;
    }

    @Override
    public void stopCamera() {
        // do nothing
    }

    @Override
    void onCameraReady() {
        // do nothing
    }

    @Override
    public void releaseCamera() {
        // do nothing
    }

    @Override
    void pauseCamera() {
        // do nothing
    }

    @Override
    boolean isCameraOn() {
        return false;
    }

    @Override
    boolean isCameraSwitching() {
        return false;
    }

    private void exitActivity() {
        // Nothing happens if the activity is already invalid; otherwise it goes to the home screen
        // and then finishes this activity.
        if (!ActivityHelper.isInvalid(activity)) {
            ActivityHelper.backToHome((Context) activity);
            activity.finish();
        }
    }

    @Override
    FilterRenderer.FrameReadyListener<? super FilterRenderer.YuvFrame> getCaptureSource() {
        return streamingFilter;
    }

    @Override
    ListenableFuture<Void> handleMessage(BaseMessage message) {
        // The returned future fails immediately, so no incoming message is ever processed here.
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    ListenableFuture<Void> handleError(MessageHelper.Error error) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    long getBaId() {
        try {
            // getUserId is called twice, once to test for null and once to return its value. A
            // null result or any thrown error yields -1.
            if (AccountManager.getUserId() != null) {
                return AccountManager.getUserId();
            }
        } catch (Throwable t) {
            // Do nothing
        }
        return -1L;
    }

    @Override
    void registerMessageHandler(Class<? extends BaseMessage> typeClass, MessageHelper.MessageListener<? extends BaseMessage> handler) {
        // Do nothing
    }

    @Override
    public void onLookIdReceived(String lookId) {
        // Do nothing
    }

    @Override
    void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
        // Do nothing
    }

    @Override
    void onProductItemAction(SkuUnit2 skuUnit, int type) {
        // Do nothing
    }

    @Override
    void unregisterMessageHandler(Class<? extends BaseMessage> typeClass, MessageHelper.MessageListener<? extends BaseMessage> handler) {
        // Do nothing
    }

    @Override
    public void showLookId(String lookId) {
        // Do nothing
    }

    @Override
    boolean isCallEnded() {
        // This presenter always reports the call as not ended.
        return false;
    }
}
