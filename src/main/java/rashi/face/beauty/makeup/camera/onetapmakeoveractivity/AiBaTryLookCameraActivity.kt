package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.os.Bundle
import com.pf.makeupcam.camera.BeautyRegistry
import com.pf.makeupcam.camera.GPUImageCameraView
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.SimpleCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AiBaTryLookFragment2

class AiBaTryLookCameraActivity : CameraActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The key is set before super.onCreate so the camera setup sees it. It is cleared only
        // after super.onDestroy.
        BeautyRegistry.setKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    /**
     * The try-look camera: the live camera under the similar looks of the AI recommendation, on
     * the look the result page tried (AI_BA_TRY_LOOK_ID), which the look list puts on the camera.
     */
    override fun createCameraCtrl(cameraView: GPUImageCameraView): CameraCtrl {
        val ctrl = SimpleCameraCtrl(this, this, paymentHelper, window.decorView, cameraView, CameraCtrl.GoBackListener { leaveCamera() })
        val looks = AiBaTryLookFragment2()
        looks.arguments = Bundle().apply { putString("AI_BA_TRY_LOOK_ID", intent.getStringExtra("AI_BA_TRY_LOOK_ID")) }
        looks.setCameraCtrl(ctrl)
        supportFragmentManager.beginTransaction().replace(R.id.cameraOverlayContainer, looks).commitAllowingStateLoss()
        return ctrl
    }

    override fun onDestroy() {
        super.onDestroy()
        BeautyRegistry.clearAllKeys()
    }

    companion object
}
