/*
 * Hosts an AiRecommendCameraCtrl on a GL camera surface and forwards the activity lifecycle, back
 * presses and surface callbacks to it. In onCreate, skipCamera is set when SplashActivity is not
 * initialized or cannot start directly; every later override checks it first and then only calls
 * super. Camera permission is requested on create and on each new intent. On resume, a GPU
 * benchmark is launched the first time, with request code 999, and any result other than OK exits
 * through ctrlListener. The cameraCtrl field is created in onCreate and set back to null in
 * onDestroy, and the later callbacks check for that.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.torletro.beautycircle.CacheUtils
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.Log
import com.pf.common.utility.HangupFilters
import com.pf.makeupcam.camera.GPUImageCameraView
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.AiRecommendCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl

class AiRecommendCameraActivity : ExceptionHandlerActivity() {
    /**
     * Set once in onCreate and read first by each lifecycle override.
     */
    private var skipCamera: Boolean = false
    private var cameraCtrl: AiRecommendCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    private val ctrlListener: AiRecommendCameraCtrl.CtrlListener = object : AiRecommendCameraCtrl.CtrlListener {
        override fun onExit() {
            // The guard is released before finish is attempted. Both the controller and a failed
            // benchmark result leave through this listener.
            releaseGuard()
            if (HangupFilters.forActivity(this@AiRecommendCameraActivity).pass()) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is computed before super.onCreate. Both branches pass null, so any saved state is
        // discarded.
        skipCamera = !SplashActivity.isInitialized(this) || !SplashActivity.canStartDirectly(this)
        if (skipCamera) {
            super.onCreate(null)
            return
        }

        CacheUtils.logMemoryUsage()
        super.onCreate(null)
        Log.d("AiRecommendCameraActivity", "Create")
        setContentView(R.layout.activity_ai_recommend_camera)
        ViewEngine.getInstance().clearCache(-7)
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        // The guard runnable reads cameraCtrl through a safe call, because the field is still null
        // here and is set back to null in onDestroy.
        installGuard(object : Runnable {
            override fun run() {
                cameraCtrl?.handleException()
            }
        })
        cameraGLSurfaceView = findViewById<GPUImageCameraView>(R.id.cameraGLSurfaceView)!!
        // The controller is built and initialized before it is added as a surface holder callback,
        // so it is ready when surface events arrive.
        cameraCtrl = AiRecommendCameraCtrl(this, this,
                this@AiRecommendCameraActivity.getWindow().decorView, cameraGLSurfaceView,
                ctrlListener)
        cameraCtrl?.init()
        cameraGLSurfaceView.getHolder().addCallback(cameraCtrl)
        // With a null action, only CameraCtrl.onPermissionGranted runs once permission is granted.
        checkPermissionThen(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (skipCamera) {
            super.onNewIntent(intent)
            return
        }

        Log.d("AiRecommendCameraActivity", "NewIntent")
        super.onNewIntent(intent)
        // handleIntent runs only after permission is granted; if permission is not granted, the
        // new intent is never adopted.
        checkPermissionThen(object : Runnable {
            override fun run() {
                handleIntent(intent)
            }
        })
    }

    private fun handleIntent(intent: Intent) {
        // An intent is adopted through setIntent only when IGNORE_ON_NEW_INTENT is not true and
        // the controller exists.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }
        if (cameraCtrl == null) {
            return
        }

        setIntent(intent)
    }

    override fun onStart() {
        if (skipCamera) {
            super.onStart()
            return
        }

        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.d("AiRecommendCameraActivity", "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (skipCamera) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.d("AiRecommendCameraActivity", "Resume")
        Globals.getInstance().setPausedPage(null)
        // If the controller is not ready, resume stops here: the paused page is already cleared,
        // but the preview and the image-state clearing are skipped.
        if (!cameraCtrl!!.isReady()) return
        cameraCtrl?.onResume()
        // The preview starts only when no benchmark was launched; otherwise it waits for the
        // benchmark to finish.
        if (!startBenchmarkIfNeeded()) {
            cameraCtrl?.startPreview()
        }

        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (skipCamera) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }

        Log.d("AiRecommendCameraActivity", "Pause")
        // The controller pauses before super.onPause, the reverse of onStart and onResume, where
        // super runs first.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (skipCamera) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }

        Log.d("AiRecommendCameraActivity", "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (skipCamera) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }

        Log.d("AiRecommendCameraActivity", "Destroy")
        // The surface callback is removed before the controller is destroyed, and the field is
        // then set to null so later callbacks take the null branches.
        cameraGLSurfaceView.getHolder().removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (skipCamera) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.v("AiRecommendCameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)
        super.onActivityResult(requestCode, resultCode, data)
        // Code 999 matches startBenchmarkIfNeeded. Any result other than RESULT_OK, including a
        // cancel, exits the camera.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            ctrlListener.onExit()
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations removes the transition when the activity closes.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (skipCamera) {
            return super.onKeyUp(keyCode, event)
        }

        if (cameraCtrl == null) {
            return super.onKeyUp(keyCode, event)
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPress() {
        // Back presses are ignored while isPaused reports true. Otherwise the default handling
        // runs only when cameraCtrl.onBackPressed returns true.
        if (isPaused()) {
            return
        }

        if (skipCamera) {
            super.handleBackPress()
            return
        }

        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }

        if (cameraCtrl!!.onBackPressed()) super.handleBackPress()
    }

    private fun startBenchmarkIfNeeded(): Boolean {
        // Once the benchmark flag is stored, this returns false and never launches the benchmark
        // again.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isGpuBenchmarked()) {
            return false
        }

        startActivityForResult(Intent(getApplicationContext(), GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal), 999)
        return true
    }

    private fun checkPermissionThen(action: Runnable?) {
        // A new request is built on every call. Errors from the observable go to LogErrorConsumer,
        // and a denial runs neither the grant handling nor the action.
        val request: PermissionRequest = buildPermissionRequest().build()
        request.requestObservable().subscribe(object : PermissionRequest.ResultCallback(request) {
            override fun onGranted() {
                CameraCtrl.onPermissionGranted(this@AiRecommendCameraActivity, request)
                action?.run()
            }
        }, LogErrorConsumer.INSTANCE)
    }

    private fun buildPermissionRequest(): PermissionRequest.Builder {
        // The camera failure text is used for the permission dialog, the permission lists come
        // from CameraCtrl, and PromotionWebViewerActivity is set as the settings activity.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .setSettingsActivity(PromotionWebViewerActivity::class.java)
    }

    companion object
}
