/*
 * Hosts the shade-finder camera screen by wiring a ShadeFinderCameraCtrl to a GPUImageCameraView
 * and passing each lifecycle step to the controller. onCreate decides once whether to run in
 * fallback mode. In that mode, or after the controller has been released, the overrides just defer
 * to the superclass. Otherwise the controller is built, registered as the surface holder callback
 * and driven through start, refresh, pause, stop and release in lifecycle order. Camera permission
 * is requested at creation and again before a new intent is accepted. On resume a GPU benchmark
 * activity may be launched, and a non-OK result from it closes the screen through the same
 * callback the controller uses.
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
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.ShadeFinderCameraCtrl

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {

    /**
     * Set once in onCreate. When true, no controller or view is created, so cameraView stays
     * uninitialized and each lifecycle override checks this flag first.
     */
    private var useFallback: Boolean = false
    /**
     * Non-null from onCreate until onDestroy releases it. Later lifecycle calls see null and only
     * call the superclass.
     */
    private var cameraCtrl: ShadeFinderCameraCtrl? = null
    private lateinit var cameraView: GPUImageCameraView

    /**
     * Shared by the controller and the benchmark result path. It always drops the guard installed
     * in onCreate, but it clears ShadeFinderUtils state and finishes only when HangupFilters lets
     * this activity pass.
     */
    private val cameraCallback = object : ShadeFinderCameraCtrl.Callback {
        override fun onDone() {
            releaseGuard()
            if (HangupFilters.forActivity(this@ShadeFinderCameraActivity).pass()) {
                ShadeFinderUtils.resetAll()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fallback is chosen when the splash screen cannot start directly or has not finished
        // initializing. In that case nothing camera-related is set up.
        useFallback = !SplashActivity.canStartDirectly(this) || !SplashActivity.isInitialized(this)
        if (useFallback) {
            super.onCreate(null)
            return
        }

        CacheUtils.logMemoryUsage()
        // Passes null rather than savedInstanceState, so the superclass never restores saved state
        // here.
        super.onCreate(null)
        Log.d("ShadeFinderCameraActivity", "Create")
        setContentView(R.layout.activity_shade_finder_camera)
        ViewEngine.getInstance().clearCache(-7)
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        // The guard's runnable restarts the preview through the controller. onDone releases the
        // guard before finishing.
        installGuard(Runnable {
            cameraCtrl?.startPreview()
        })

        cameraView = findViewById<GPUImageCameraView>(R.id.cameraGLSurfaceView)!!
        cameraCtrl = ShadeFinderCameraCtrl(this, this, window.decorView, cameraView, cameraCallback)
        // The controller is initialized before it is added to the holder, so it is set up before
        // it can receive surface events.
        cameraCtrl?.initialize()
        cameraView.holder.addCallback(cameraCtrl)
        // Nothing follows the grant on creation apart from CameraCtrl.onPermissionGranted.
        checkPermissionThen(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (useFallback) {
            super.onNewIntent(intent)
            return
        }
        Log.d("ShadeFinderCameraActivity", "NewIntent")
        super.onNewIntent(intent)
        // The new intent is adopted only after permission is granted again.
        checkPermissionThen(Runnable { updateIntent(intent) })
    }

    private fun updateIntent(intent: Intent) {
        // Callers can set IGNORE_ON_NEW_INTENT to keep the current intent. After onDestroy, the
        // null controller also leaves the intent unchanged.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }

        if (cameraCtrl == null) {
            return
        }

        setIntent(intent)
    }

    override fun onStart() {
        if (useFallback) {
            super.onStart()
            return
        }
        if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.d("ShadeFinderCameraActivity", "Start")
        cameraCtrl?.start()
    }

    override fun onResume() {
        if (useFallback) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.d("ShadeFinderCameraActivity", "Resume")
        Globals.getInstance().setPausedPage(null)
        // Nothing is refreshed until the controller reports ready. When the benchmark is already
        // done, startBenchmarkIfNeeded returns false and showCameraNotReady runs. Otherwise the
        // benchmark activity is launched and its result arrives in onActivityResult.
        if (cameraCtrl!!.isReady) {
            cameraCtrl?.refresh()
            if (!startBenchmarkIfNeeded()) {
                cameraCtrl?.showCameraNotReady()
            }
            StatusManager.getInstance().clearImageStates()
        }
    }

    override fun onPause() {
        if (useFallback) {
            super.onPause()
            return
        }
        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.d("ShadeFinderCameraActivity", "Pause")
        // The controller is paused before the superclass is, the reverse of onStart and onResume,
        // where the controller runs after it.
        cameraCtrl?.pause()
        super.onPause()
    }

    override fun onStop() {
        if (useFallback) {
            super.onStop()
            return
        }
        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.d("ShadeFinderCameraActivity", "Stop")
        cameraCtrl?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        if (useFallback) {
            super.onDestroy()
            return
        }
        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.d("ShadeFinderCameraActivity", "Destroy")
        // The holder callback is removed before release, so the surface no longer calls a released
        // controller. Clearing the field afterwards makes later overrides take their early return.
        cameraView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.release()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (useFallback) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.v("ShadeFinderCameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result other than RESULT_OK from the benchmark, including a cancel, runs onDone
            // and can close the screen.
            REQUEST_GLLIMIT -> if (resultCode != Activity.RESULT_OK) {
                cameraCallback.onDone()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (useFallback) {
            return super.onKeyUp(keyCode, event)
        }
        if (cameraCtrl == null) {
            return super.onKeyUp(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPress() {
        // isPaused comes from the superclass, and back presses are dropped while paused.
        if (isPaused) {
            return
        }
        if (useFallback) {
            super.handleBackPress()
            return
        }
        // Copied to a local val so the null check smart-casts it.
        val cameraCtrl = this.cameraCtrl
        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }
        // The controller decides. When canHandleBack returns false, the press is consumed and the
        // activity stays open.
        if (cameraCtrl.canHandleBack()) {
            super.handleBackPress()
        }
    }

    private fun startBenchmarkIfNeeded(): Boolean {
        // Once the stored flag says the benchmark is done, nothing launches, and returning false
        // tells onResume that no activity was started.
        if (QuickLaunchPreferenceHelper.isBenchmarkDone()) {
            return false
        }

        // The trigger source is passed as the enum ordinal, so the receiver must map it back by
        // position.
        val benchmarkIntent = Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal)
        startActivityForResult(benchmarkIntent, REQUEST_GLLIMIT)
        return true
    }

    private fun checkPermissionThen(action: Runnable?) {
        val helper = createPermissionHelper().build()
        // Only onGranted is overridden here, and errors from the observable go to
        // LogErrorConsumer.
        helper.requestObservable()
                .subscribe(object : PermissionRequest.ResultCallback(helper) {
                    override fun onGranted() {
                        CameraCtrl.onPermissionGranted(this@ShadeFinderCameraActivity, helper)
                        action?.run()
                    }
                }, LogErrorConsumer.INSTANCE)
    }

    private fun createPermissionHelper(): PermissionRequest.Builder {
        // The dialog shows the camera-failure message and uses PromotionWebViewerActivity as its
        // settings activity.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .setSettingsActivity(PromotionWebViewerActivity::class.java)
    }

    companion object {

        /**
         * This request code ties the benchmark launch in startBenchmarkIfNeeded to the check in
         * onActivityResult.
         */
        private const val REQUEST_GLLIMIT = 999
    }
}
