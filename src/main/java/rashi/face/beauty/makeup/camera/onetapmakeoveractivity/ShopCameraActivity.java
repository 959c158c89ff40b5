/*
 * Camera screen that registers its own settings key before the base camera starts and clears all
 * keys once destroyed. It supplies a ShopCameraCtrl wired to leaveCamera for exiting.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.GPUImageCameraView;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.ShopCameraCtrl;

public class ShopCameraActivity extends CameraActivity {
    private final String liveSettingKey = "SHOP_CAM_LIVE_SETTING_CTRL_KEY";

    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the key is already registered while the base camera's
        // creation runs.
        BeautyRegistry.setKey(liveSettingKey);
        super.onCreate(savedInstanceState);
    }

    /** The shop camera: the live camera on the link's look or product, with its controls hidden (ShopCameraCtrl). */
    @Override
    protected CameraCtrl createCameraCtrl(GPUImageCameraView cameraView) {
        return new ShopCameraCtrl(this, this, paymentHelper, getWindow().getDecorView(), cameraView, this::leaveCamera);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clears every registered key, not only this screen's, after the base teardown has
        // finished.
        BeautyRegistry.clearAllKeys();
    }
}
