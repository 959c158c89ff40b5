package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.content.Intent
import android.os.Bundle
import com.pf.makeupcam.camera.BeautyRegistry
import com.pf.makeupcam.camera.GPUImageCameraView
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.MediaCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.LivePreviewFragment
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo

class LivePreviewActivity : CameraActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The key is set before super.onCreate and cleared after super.onDestroy.
        BeautyRegistry.setKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    /**
     * The live preview: the item on sale (the LIVE_PREVIEW_* extras the web store puts) tried on
     * the live camera under its store page.
     */
    override fun createCameraCtrl(cameraView: GPUImageCameraView): CameraCtrl {
        val ctrl = MediaCameraCtrl(this, this, paymentHelper, window.decorView, cameraView, CameraCtrl.GoBackListener { leaveCamera() })
        val preview = LivePreviewFragment()
        // No setting or server answer names the store's preview page: the page is blank.
        preview.arguments = Bundle(intent.extras ?: Bundle()).apply { putString("WebViewFragment_PARAM_WEB_URL", "about:blank") }
        preview.setCameraCtrl(ctrl)
        supportFragmentManager.beginTransaction().replace(R.id.cameraOverlayContainer, preview).commitAllowingStateLoss()
        this.preview = preview
        return ctrl
    }

    private var preview: LivePreviewFragment? = null

    override fun onResume() {
        super.onResume()
        // The item that the extras name (a look, or the collection's selected item) goes on once
        // the preview is up.
        preview?.applyCurrentLook()
        preview = null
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
