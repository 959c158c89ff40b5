package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.content.Intent
import android.os.Bundle
import com.pf.makeupcam.camera.BeautyRegistry
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo

class LivePreviewActivity : CameraActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The key is set before super.onCreate and cleared after super.onDestroy.
        BeautyRegistry.setKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        BeautyRegistry.clearAllKeys()
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 1205 is handled here and not passed to super. The live camera settings are
        // re-applied with the current premium status.
        if (requestCode == 1205) {
            setLiveCameraSettings(true, IAPInfo.getInstance().isPremium())
        } else {

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object
}
