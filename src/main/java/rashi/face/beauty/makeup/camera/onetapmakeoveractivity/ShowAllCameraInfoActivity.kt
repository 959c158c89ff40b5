/*
 * Lists every device camera as a row showing its index and facing, and lets the user share that
 * camera's raw parameter string. Camera ids are mapped on the computation scheduler by opening
 * each camera, flattening its parameters and releasing it. Rows are then added on the main thread.
 * Errors go to ErrorLogger, and the subscription is registered through addDisposable.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.torletro.beautycircle.Intents
import com.pf.common.utility.Log
import com.pf.makeupcam.utility.CameraUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import kotlin.Triple

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R

import w.PreferenceView

class ShowAllCameraInfoActivity : BaseFragmentActivity() {

    /**
     * Resolved lazily on first access, so it must not be read before setContentView in onCreate.
     */
    val showAllBackImageView: ImageView by lazy {
        findViewById<ImageView>(R.id.show_all_back_image)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_camera_info_layout)
        showAllBackImageView.setOnClickListener { finish() }
        loadCameraInfo()
    }

    private fun loadCameraInfo() {
        val camerasInfoListLayout = findViewById<LinearLayout>(R.id.list_show_all_camera_info)!!
        // Observable.range emits ids 0 through n-1, one per camera. With zero cameras it emits
        // nothing and the list stays empty. The first error ends the stream, so no row is added
        // for the failing camera or any camera after it.
        addDisposable(
                Observable.range(0, Camera.getNumberOfCameras())
                        .subscribeOn(Schedulers.computation())
                        .map(CameraInfoMapper)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ triple ->
                            val cameraInfoRow = PreferenceView.Builder(this@ShowAllCameraInfoActivity)
                                    .title(getString(R.string.u_camera) + " " + triple.first)
                                    .value(triple.second)
                                    .clickListener(View.OnClickListener {
                                        // The separators match the key=value;key=value form that
                                        // Camera.Parameters.flatten produces.
                                        Intents.shareText(this@ShowAllCameraInfoActivity, "Camera Flatten", triple.third, ";", "=")
                                    })
                                    .build()
                            // Runs on the main thread because of observeOn, so rows are appended
                            // in camera id order.
                            camerasInfoListLayout.addView(cameraInfoRow)
                        }, ErrorLogger)
        )
    }

    private object CameraInfoMapper : Function<Int, Triple<Int, Int, String>> {

        /**
         * Returns the camera id, a string resource id for its facing, and the flattened
         * parameters.
         */
        override fun apply(cameraId: Int): Triple<Int, Int, String> {
            val info = CameraUtils.getCameraInfo(cameraId)
            var camera: Camera? = null
            try {
                // Camera.open throws if the camera is held elsewhere, and the exception reaches
                // ErrorLogger.
                camera = Camera.open(cameraId)
                val cameraInfo = camera!!.parameters.flatten()
                // Facing values other than back or front map to the unknown label.
                val umaId = when (info.facing) {
                    Camera.CameraInfo.CAMERA_FACING_BACK -> R.string.test_setting_back_camera
                    Camera.CameraInfo.CAMERA_FACING_FRONT -> R.string.test_setting_front_camera
                    else -> R.string.unknown
                }
                return Triple(cameraId, umaId, cameraInfo)
            } finally {
                // Released in finally, so the camera is freed even when reading its parameters
                // throws.
                camera?.release()
            }
        }
    }

    /**
     * Logs the error that terminated the stream, with its throwable.
     */
    private object ErrorLogger : Consumer<Throwable> {

        override fun accept(error: Throwable) {
            logError(error)
        }

        private fun logError(throwable: Throwable) {
            Log.e("ShowAllCameraInfoActivity", "Init show all camera info error!", throwable)
        }
    }
}
