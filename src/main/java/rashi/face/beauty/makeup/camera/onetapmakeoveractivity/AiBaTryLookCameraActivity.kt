package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.os.Bundle
import com.pf.makeupcam.camera.BeautyRegistry

class AiBaTryLookCameraActivity : CameraActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The key is set before super.onCreate so the camera setup sees it. It is cleared only
        // after super.onDestroy.
        BeautyRegistry.setKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        BeautyRegistry.clearAllKeys()
    }

    companion object
}
