/*
 * Camera controller variant that keeps the base camera behaviour but hides the top and bottom
 * panels and the reset-effect icon. It stretches the preview to fill the view, removes content
 * padding and always permits zoom. Auto-shoot follows the camera settings and uses a plain
 * shot-and-countdown timer.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.torletro.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.pf.common.utility.ViewChain
import com.pf.makeupcam.camera.GPUImageCameraView
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R

class SimpleCameraCtrl(
    activity: FragmentActivity, baseSupport: ActivityLifecycleHost,
    accountHoldSupport: BaseFragmentActivity.PaymentHelper, rootView: View,
    cameraGLSurfaceView: GPUImageCameraView,
    cameraCtrlListener: CameraCtrl.GoBackListener) :
    CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {


    override fun initViews() {
        super.initViews()

        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        // This is called after super.initViews(), so the panels exist before they are hidden.
        ViewChain.withView(rootView, topPanel, bottomPanel, R.id.cameraResetEffectIcon).gone()
    }

    protected override fun applyContentPadding(vg: View?, rect: Rect?) {
        // The inset rect is ignored, and padding is always zero.
        vg?.setPadding(0, 0, 0, 0)
    }

    override fun refreshScreenMode(event: Boolean) {
        applyScreenMode(false, event)
    }

    override fun shouldAutoShoot(): Boolean {
        // Auto-shoot follows the auto-shot setting.
        return cameraSettings.isAutoShotEnabled()
    }

    protected override fun createShotTimer() {
        shotAndCountdownTimer = CameraCtrl.ShotAndCountdownTimer()
    }

    protected override fun canZoom(zoomRatio: Range<Float>?, pinchFactor: Int, percentOfRange: Int): Boolean {
        // Zoom is allowed for any range or pinch factor.
        return true
    }
}
