package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;

import com.pf.makeupcam.camera.BeautyRegistry;

public class ShopCameraActivity extends CameraActivity {
    private final String liveSettingKey = "SHOP_CAM_LIVE_SETTING_CTRL_KEY";

    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so camera setup already sees the shop key.
        BeautyRegistry.setKey((Object) liveSettingKey);
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clears every key, not just the shop key, and does so after super.onDestroy.
        BeautyRegistry.clearAllKeys();
    }
}
