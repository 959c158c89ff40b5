/*
 * The contract that a camera screen implements so controllers can drive it. It covers progress
 * display, enabling capture and flash, and queries on camera, recording, video-mode and
 * face-detection state. It also exposes the camera controller, the tracking mode and the tab
 * category, and handles preview and image URIs, messages, panel visibility, SKU opening, the title
 * and the cart widget.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.net.Uri;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.MakeupCameraController;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

/**
 * Define the UI behaviors in the camera page.
 */
public interface CameraPageView {
    void setTabIndex(final int index);
    void hideProgress();
    void showProgress();
    void setProgress(final int value);
    boolean isCameraStarted();
    boolean isVideoRecording();
    boolean isVideoMode();
    void setFlashEnabled(final boolean value);
    boolean isFaceDetected();
    void setCaptureEnabled(final boolean value);

    MakeupCameraController getCameraConfig();
    YMKLiveCamEvent.Mode getMode();
    LiveCategoryCtrl.TabCategory getTabCategory();
    void setPreviewUri(final Uri uri);
    void showMessage(String text);
    void setPanelVisible(boolean visible);
    void openSkuItem(SkuUnit2 sku, int id);
    void setTitle(final CharSequence title);
    boolean isSkuMode();
    void setImageUri(Uri imageUri);
    ShoppingCartWidget getCartWidget();
}
