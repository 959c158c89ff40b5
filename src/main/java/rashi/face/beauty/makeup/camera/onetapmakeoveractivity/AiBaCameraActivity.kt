/*
 * Runs a camera screen by handing each lifecycle step to an AiBaCameraCtrl built in onCreate,
 * which is also the surface holder's callback. Camera permissions are requested on create and
 * again before each new intent is applied. While the benchmark preference is unset, resuming
 * starts GpuBenchmarkActivity instead of opening the camera. A non-OK benchmark result finishes
 * the screen through the same listener the controller uses to ask for finishing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import com.torletro.beautycircle.CacheUtils
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.Log
import com.pf.common.utility.HangupFilters
import com.pf.makeupcam.camera.GPUImageCameraView
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.AiBaCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl

class AiBaCameraActivity : ExceptionHandlerActivity() {
    private var cameraCtrl: AiBaCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    private var bypassed = false
    override fun onCreate(savedInstanceState: Bundle?) {
        val ctx = this
        // Decided once per instance. If either SplashActivity check fails, no layout or controller
        // is set up and every later override takes its bypass branch, calling only super.
        bypassed = !SplashActivity.canStartDirectly(ctx) || !SplashActivity.isInitialized(ctx)
        if (bypassed) {
            // super.onCreate must still be called, or Android throws when the activity is created.
            // Saved state is passed as null in both branches, so nothing restored reaches the base
            // class.
            super.onCreate(null)
            return
        }
        CacheUtils.logMemoryUsage()
        super.onCreate(null)
        Log.d("AiBaCameraActivity", "Create")
        setContentView(R.layout.activity_ai_ba_camera)
        ViewEngine.getInstance().clearCache(-7L)
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")

        // The guard uses a safe call, so if it fires after onDestroy has nulled cameraCtrl it does
        // nothing.
        installGuard(Runnable {
            cameraCtrl?.onGuardTriggered()
        })
        // With !!, a layout missing this view fails here with a NullPointerException.
        cameraGLSurfaceView = findViewById<GPUImageCameraView>(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.cameraGLSurfaceView)!!
        val root = window.decorView
        cameraCtrl =
            AiBaCameraCtrl(this, this, root, cameraGLSurfaceView, cameraCtrlListener)
        cameraCtrl?.initialize()
        // Registration follows initialize. onDestroy removes this callback before destroying the
        // controller.
        cameraGLSurfaceView.getHolder().addCallback(cameraCtrl)
        // No follow-up action on create; granting still runs CameraCtrl.onPermissionGranted.
        runAfterPermission(null)
    }

    protected override fun onNewIntent(intent: Intent) {
        if (bypassed) {
            super.onNewIntent(intent)
            return
        }
        Log.d("AiBaCameraActivity", "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only once permission is granted; if it is denied, getIntent
        // keeps returning the older intent.
        runAfterPermission(Runnable { applyNewIntent(intent) })
    }

    private fun applyNewIntent(intent: Intent) {
        // An intent with IGNORE_ON_NEW_INTENT set to true is dropped, as is any intent that
        // arrives after the controller is gone.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) return
        if (cameraCtrl == null) return
        setIntent(intent)
    }

    override fun onStart() {
        if (bypassed) {
            super.onStart()
            return
        }
        if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.d("AiBaCameraActivity", "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (bypassed) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.d("AiBaCameraActivity", "Resume")
        Globals.getInstance().setPausedPage(null)
        // The null check above returns first, so !! does not throw here. When the controller is
        // not ready, nothing below runs on this resume.
        if (cameraCtrl?.isReadyToResume()!!) {
            cameraCtrl?.onResume()
            // While the benchmark is not recorded as done, the benchmark activity starts and
            // openCamera is skipped for this resume. The next onResume repeats the check.
            val pushedBenchmark = launchBenchmarkIfNeeded()
            if (!pushedBenchmark) {
                cameraCtrl?.openCamera()
            }
            StatusManager.getInstance().clearImageStates()
        }
    }

    override fun onPause() {
        if (bypassed) {
            super.onPause()
            return
        }
        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        // The controller pauses before super.onPause, and in onStop it stops before super.onStop.
        // This is the reverse of start and resume, where super runs first.
        Log.d("AiBaCameraActivity", "Pause")
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (bypassed) {
            super.onStop()
            return
        }
        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.d("AiBaCameraActivity", "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (bypassed) {
            super.onDestroy()
            return
        }
        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.d("AiBaCameraActivity", "Destroy")
        // The holder callback is removed before onDestroy so surface events stop reaching the
        // controller. Nulling it afterwards sends later lifecycle calls and the guard down their
        // null branches.
        cameraGLSurfaceView.getHolder().removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (bypassed) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.v(
            "AiBaCameraActivity",
            "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data"
        )
        super.onActivityResult(requestCode, resultCode, data)
        // Only the benchmark request is handled. An OK result does nothing here, and the onResume
        // that follows opens the camera. Any other result, such as backing out of the benchmark,
        // finishes the activity.
        if (requestCode != REQ_BENCHMARK) return
        if (resultCode != RESULT_OK) {
            cameraCtrlListener.onFinishRequested()
            return
        }
    }

    override fun finish() {
        super.finish()
        // Passing zero for both animations removes the close transition on every path that
        // finishes this activity.
        overridePendingTransition(0, 0)
    }

    private val cameraCtrlListener: AiBaCameraCtrl.CameraEventListener =
        object : AiBaCameraCtrl.CameraEventListener() {
            // The guard is released before anything else. finish runs only when the HangupFilters
            // check passes; otherwise the activity stays open.
            override fun onFinishRequested() {
                releaseGuard()
                if (HangupFilters.forActivity(
                        this@AiBaCameraActivity
                    ).pass()
                ) finish()
            }
        }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (bypassed) {
            return super.onKeyUp(keyCode, event)
        }
        if (cameraCtrl == null) {
            return super.onKeyUp(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPress() {
        // Back presses while paused are ignored before any other check. With a controller present,
        // the press reaches the base class only when canGoBack is true; otherwise it is consumed.
        if (isPaused()) return
        if (bypassed) {
            super.handleBackPress()
            return
        }
        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }
        if (cameraCtrl!!.canGoBack()) {
            super.handleBackPress()
        }
    }

    /**
     * Returns true only when it started the benchmark, which tells onResume to skip openCamera.
     */
    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.isBenchmarkDone()) {
            return false
        }
        val intent = Intent(applicationContext, GpuBenchmarkActivity::class.java)
        // The source travels as the enum's ordinal, so the receiver must map the int back to
        // GpuBenchmarkActivity.Source.
        intent.putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal)
        startActivityForResult(intent, REQ_BENCHMARK)
        return true
    }

    /**
     * Builds and requests the permissions anew on each call. On grant,
     * CameraCtrl.onPermissionGranted runs first and the given runnable, if any, runs after it.
     * Nothing here runs on denial, and errors are only logged.
     */
    private fun runAfterPermission(runnable: Runnable?) {
        val builder = buildPermissionRequest()
        val request = builder.build()
        request.requestObservable().subscribe(object : PermissionRequest.ResultCallback(request) {
            override fun onGranted() {
                CameraCtrl.onPermissionGranted(this@AiBaCameraActivity, request)
                if (runnable != null) runnable.run()
            }
        }, LogErrorConsumer.INSTANCE)
    }

    /**
     * Both permission lists come from CameraCtrl. The failure message id goes to
     * PermissionHelper's dialog builder.
     */
    private fun buildPermissionRequest(): PermissionRequest.Builder {
        val errorStringId = rashi.face.beauty.makeup.camera.onetapmakeover.R.string.permission_camera_fail
        return PermissionHelper.buildPermissionDialog(this, errorStringId)
            .setPermissions(CameraCtrl.getPermissions())
            .setExtraPermissions(CameraCtrl.getExtraPermissions())
            .setSettingsActivity(PromotionWebViewerActivity::class.java)
    }

    companion object {
        /**
         * Matched in onActivityResult to recognize the benchmark's result.
         */
        private const val REQ_BENCHMARK = 999
    }
}
