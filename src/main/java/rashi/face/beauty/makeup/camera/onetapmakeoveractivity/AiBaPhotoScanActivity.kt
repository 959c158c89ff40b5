package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.annotation.StringRes
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torletro.youcammakeup.jniproxy.UIImageOrientation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.HangupFilters

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable

import kotlin.math.min

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TimestampResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi

import ui.dialogs.AlertDialog

class AiBaPhotoScanActivity : BaseFragmentActivity() {

    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView

    private var backToCamera: Boolean = false

    private lateinit var scanFaceAnimation: LottieAnimationView
    private var lookResponse: RecommendationResponse? = null
    private var uploadDone: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)
        readBackToCameraExtra()
        bindViews()
        setupBackButton()
    }

    private fun readBackToCameraExtra() {
        val intent = getIntent()
        if (intent != null) {
            backToCamera = intent.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false)
        }
    }

    private fun bindViews() {
        photoImageView = findViewById<ImageView>(R.id.photoImageView)!!
        backButton = findViewById<View>(R.id.backButton)!!
        defaultWatermark = findViewById<View>(R.id.consultation_watermark)!!
        brandWatermark = findViewById<ImageView>(R.id.consultation_watermark_with_brand)!!
        scanFaceAnimation = findViewById<LottieAnimationView>(R.id.scanFaceAnimation)!!

        updateWatermark()
        loadPhoto()
    }

    private fun loadPhoto() {
        // A cached bitmap takes precedence over the intent path; with neither, no scan or upload
        // starts.
        val phBitmap = AiBaImageCache.getSecondaryBitmap()
        if (phBitmap != null) {
            photoImageView.setImageBitmap(phBitmap)
            processAndUploadImage(phBitmap)
            return
        }

        val intent = getIntent()
        if (intent != null) {
            val imagePath = intent.getStringExtra("AI_BA_IMAGE_PATH")
            if (!TextUtils.isEmpty(imagePath)) {
                Glide.with(this)
                        .asBitmap().load(imagePath)
                        .transition(BitmapTransitionOptions().crossFade())
                        .listener(object : RequestListener<Bitmap> {
                            // Returning false lets Glide handle the failure; no scan starts in
                            // that case.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                Log.e("AiBaPhotoScanActivity", "load image failed: ", e)
                                return false
                            }

                            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                Log.d("AiBaPhotoScanActivity", "load image success")
                                if (resource != null) {
                                    processAndUploadImage(resource)
                                }
                                // Returning false lets Glide still set the bitmap on
                                // photoImageView.
                                return false
                            }
                        })
                        .into(photoImageView)
            }
        }
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(throttle.throttleClick(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (HangupFilters.forActivity(this@AiBaPhotoScanActivity).pass()) {
                    handleBackPress()
                }
            }
        }))
    }

    /**
     * Always finishes; the camera is reopened first only when the intent asked for it.
     */
    override fun handleBackPress() {
        if (backToCamera) {
            openCamera()
        }
        finish()
    }

    private fun openCamera() {
        val intent = Intent(this, AiBaCameraActivity::class.java)
        startActivity(intent)
        // Zero animations make the switch back to the camera without a transition.
        overridePendingTransition(0, 0)
    }

    private fun updateWatermark() {
        val brandWatermarkPath = QuickLaunchPreferenceHelper.QuickLaunchState.getBrandWatermarkUri()
        // A non-empty brand watermark path replaces the default watermark; otherwise the default
        // is shown.
        if (!TextUtils.isEmpty(brandWatermarkPath)) {
            brandWatermark.setImageURI(Uri.parse(brandWatermarkPath))
            brandWatermark.setVisibility(View.VISIBLE)
            defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Face detection, cropping, export and upload all run on the io scheduler set at subscribe;
     * only the result callbacks come back to the main thread.
     */
    private fun processAndUploadImage(bitmap: Bitmap) {
        startScanAnimation()

        // A missing or empty face rect, or a padded rect too small to scale, ends the chain with
        // PreProcessedImageException.
        val single: Single<Bitmap> = Single.fromCallable(Callable<Rect> {
            val rect = detectFaceRect(bitmap)
            rect ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }).map(Function<Rect, Rect> { rect ->
            if (rect.isEmpty()) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }
            // The avatar crop uses the unpadded detection rect and sets avatarImagePath as a side
            // effect, before the size check below.
            cropAndSaveFace(bitmap, rect)

            val faceRect = computePaddedRect(bitmap.getWidth(), bitmap.getHeight(), rect)
            if (!isLargeEnough(faceRect)) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }
            faceRect
        }).map(Function<Rect, Bitmap> { faceRect ->
            val croppedBitmap = cropBitmapToRect(bitmap, faceRect)
            croppedBitmap ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        })

        val sglImagePath = single
                .map(Function<Bitmap, Pair<Bitmap, Exporter.ExportFormat>> { bitmap -> Pair.create(bitmap, Exporter.ExportFormat.DEFAULT) })
                .map(Globals.getInstance().getExporter().bitmapToFile)
                .flatMap(Function<File, Single<RecommendationResponse>> { imageFile ->
                    // Removes the temporary image file once the upload has finished
                    val deleteTempImageAction = Action {
                        try {
                            val filePath = imageFile.getAbsolutePath()

                            if (imageFile.delete()) {
                                Exporter.notifyDeleted(filePath)
                            }
                        } catch (ignore: Throwable) {
                        }
                    }

                    // The server timestamp is fetched first and passed to the upload; doFinally
                    // deletes the temp file whether the upload succeeds, fails or is disposed.
                    MakeupApi.FetchBannerStatus().toObservable()
                            .flatMap(Function<TimestampResponse, Single<RecommendationResponse>> { response ->
                                MakeupApi.UploadFile(imageFile, response.timestamp).toObservable()
                            }).doFinally(deleteTempImageAction)

                })

        addDisposable(sglImagePath
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<RecommendationResponse> {

                    override fun accept(response: RecommendationResponse?) {
                        Log.d("AiBaPhotoScanActivity", "process and upload image success with response: $response")
                        // Set before the checks so the scan animation stops on its next repeat
                        // even when an error dialog is shown.
                        uploadDone = true
                        if (response == null) {
                            showErrorDialog(R.string.ai_ba_face_incorrect_message)
                        } else if (!CollectionUtils.isEmpty(response.recommendations)) {
                            lookResponse = response
                            AiBaImageCache.setDefaultResponse(response)
                        } else {
                            showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                        }
                    }
                }, object : Consumer<Throwable> {

                    override fun accept(e: Throwable) {
                        Log.e("AiBaPhotoScanActivity", "process and upload image failed: ", e)
                        // A PreProcessedImageException is an IOException without a
                        // SocketTimeoutException cause, so it shows the face message while the
                        // network is up.
                        showErrorDialog(if (YMKNetworkAPI.isNetworkAvailable() && !(e.cause is SocketTimeoutException))
                            R.string.ai_ba_face_incorrect_message
                        else
                            R.string.network_not_available
                        )
                    }
                }))
    }

    private fun openResultPage() {
        if (HangupFilters.forActivity(this).pass()) {
            // Requires a response with recommendations and a non-empty avatar path saved by
            // cropAndSaveFace.
            if (lookResponse != null &&
                    !CollectionUtils.isEmpty(lookResponse!!.recommendations) &&
                    !TextUtils.isEmpty(avatarImagePath)) {
                val intent = Intent(this, AiBaResultPageActivity::class.java)
                        .putExtra("AI_BA_AVATAR_IMAGE_PATH", avatarImagePath)
                        .putExtra("AI_BA_IMAGE_PATH", getIntent().getStringExtra("AI_BA_IMAGE_PATH"))
                        .putExtra("AI_BA_IS_SAMPLE_PHOTO", getIntent().getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false))
                startActivity(intent)
                finish()
            }
        }
    }

    private fun showErrorDialog(@StringRes messageRes: Int) {
        if (HangupFilters.forActivity(this).pass()) {
            val dialog = AlertDialog.StyledBuilder(this)
                    .useNoTitleStyle()
                    .setPositiveButton(R.string.dialog_Ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (backToCamera) {
                                openCamera()
                            }
                            finish()
                        }
                    })
                    .setTitleRes(messageRes).create()
            // Dismissal clears the image cache and closes the page without reopening the camera.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    AiBaImageCache.clearCacheDir()
                    finish()
                }
            })
            dialog.show()
        }
    }

    private fun startScanAnimation() {
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                // The animation loops until the upload succeeds; cancelling it is what leads to
                // the result page.
                if (uploadDone) {
                    animation?.cancel()
                } else {
                    scanFaceAnimation.resumeAnimation()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                // openResultPage does nothing unless recommendations and an avatar path exist, so
                // the empty-result case is left to the error dialog.
                openResultPage()
            }
        })
        scanFaceAnimation.setVisibility(View.VISIBLE)
        scanFaceAnimation.playAnimation()
    }

    private class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    companion object {

        /**
         * Held in the companion, so the value outlives a single activity instance until it is
         * overwritten.
         */
        private var avatarImagePath: String = ""

        private fun detectFaceRect(bitmap: Bitmap): Rect? {
            val input = BitmapInput(bitmap)
            val faceData = VenusHelper.getInstance().detectFaces(input, UIImageOrientation.ImageRotate0)
            // Only the first detected face is used; a face that yields no rect falls back to an
            // empty Rect, which the pipeline rejects.
            return if (CollectionUtils.isEmpty(faceData)) null
            else faceData[0].toRect().or(Rect())
        }

        // Create a new Bitmap of the given rect, scaled so that its shorter side is THRESHOLD.
        private fun cropBitmapToRect(origin: Bitmap, rect: Rect): Bitmap? {
            // Same rule as the pipeline check: the shorter side must exceed THRESHOLD.
            if (!isLargeEnough(rect)) {
                return null
            }

            val scaledRect = scaleToFit(rect)

            val cropped = Bitmap.createBitmap(
                    scaledRect.width(), scaledRect.height(),
                    origin.getConfig()!!
            )
            val canvas = Canvas(cropped)
            // Drawing the source rect into scaledRect resamples it with bitmap filtering rather
            // than a plain crop.
            canvas.drawBitmap(origin, rect, scaledRect, Paint(Paint.FILTER_BITMAP_FLAG))
            return cropped
        }

        // Crop an area around the face, squared towards the longer side, and save it as the avatar image.
        private fun cropAndSaveFace(bitmap: Bitmap, rect: Rect) {
            val w = bitmap.width
            val h = bitmap.height

            val rw = rect.width()
            val rh = rect.height()

            val horizontalPadding: Float
            val paddingTop: Float
            val paddingBottom: Float
            // The crop is about twice the longer face side on each axis, centred horizontally with
            // 60% of the extra height above and 40% below.
            if (rw > rh) {
                val expandFace = (rw * 1.0f).toInt().toFloat()
                horizontalPadding = 0.5f * expandFace
                // Integer division, so an odd difference loses half a pixel; e.g. face 120x100
                // gives offset 10, padding 60 each side, top 82, bottom 58, a 240x240 crop.
                val offset = ((rw - rh) / 2).toFloat()
                paddingTop = 0.6f * expandFace + offset
                paddingBottom = offset + expandFace * 0.4f
            } else {
                val offset = ((rh - rw) / 2).toFloat()
                val expandFace = (rh * 1.0f).toInt().toFloat()
                // e.g. face 100x120 gives offset 10, padding 70 each side, top 72, bottom 48, a
                // 240x240 crop.
                horizontalPadding = 0.5f * expandFace + offset
                paddingTop = 0.6f * expandFace
                paddingBottom = expandFace * 0.4f
            }

            // Each edge is clamped to the bitmap, so near a border the crop is no longer square.
            var left = (rect.left - horizontalPadding).toInt()
            left = if (left < 0) 0 else left
            var right = (rect.right + horizontalPadding).toInt()
            right = if (right <= w) right else w
            var top = (rect.top - paddingTop).toInt()
            top = if (top < 0) 0 else top
            var bottom = (rect.bottom + paddingBottom).toInt()
            bottom = if (bottom > h) h else bottom

            val squareRect = Rect(left, top, right, bottom)
            // Uses the clamped rect, so the region always lies inside the bitmap.
            val avatarBitmap = Bitmap.createBitmap(bitmap, squareRect.left, squareRect.top, squareRect.width(), squareRect.height())

            avatarImagePath = AiBaImageCache.saveBitmapToCache(avatarBitmap)
        }

        // Compute the proper rect for cropping out the face
        // by adding some padding to the face rect.
        private fun computePaddedRect(limitWidth: Int, limitHeight: Int, faceRect: Rect): Rect {
            val width = faceRect.width()
            val height = faceRect.height()

            // add padding to the face rect
            val newWidth = min(limitWidth, width + (width * 0.087f).toInt())
            var newHeight = min(limitHeight, height + (height * 0.087f).toInt())

            // Half of the added size goes to each side horizontally; e.g. a 400x400 face in a
            // 1000x1000 image grows to 434, so x and y are 17.
            val x = (newWidth - width) * 0.5f
            val y = (newHeight - height) * 0.5f

            // The top edge moves up by y + 3y and the bottom down by y, leaving more room above
            // the face; in the 400x400 example that is 68 above and 17 below.
            val top = y * 3
            val bottom = y

            // Edges are clamped to 0 and the limits, so a face near a border gets less padding on
            // that side.
            var left = (faceRect.left - x).toInt()
            left = if (left < 0) 0 else left
            var right = (faceRect.right + x).toInt()
            right = if (right <= limitWidth) right else limitWidth
            var upper = (faceRect.top - y - top).toInt()
            upper = if (upper < 0) 0 else upper
            var lower = (faceRect.bottom + bottom).toInt()
            lower = if (lower <= limitHeight) lower else limitHeight

            return Rect(left, upper, right, lower)
        }

        private fun scaleToFit(origin: Rect): Rect {
            val width = origin.width()
            val height = origin.height()
            var multiple = THRESHOLD

            var boundW: Int
            var boundH: Int

            // The shorter side becomes THRESHOLD and the longer side keeps the aspect ratio,
            // rounded up; e.g. 200x300 becomes 160x240.
            if (width < height) {
                boundW = multiple
                multiple = Math.ceil((multiple.toDouble() / width) * height).toInt()
                boundH = multiple
            } else {
                // A square rect takes this branch and becomes THRESHOLD by THRESHOLD.
                boundW = Math.ceil((multiple.toDouble() / height) * width).toInt()
                boundH = multiple
            }

            return Rect(0, 0, boundW, boundH)
        }

        /**
         * Strictly greater, so a shorter side of exactly THRESHOLD is rejected; a square checks
         * its width.
         */
        private fun isLargeEnough(origin: Rect): Boolean {
            val width = origin.width()
            val height = origin.height()
            return if (width > height) {
                height > THRESHOLD
            } else {
                width > THRESHOLD
            }
        }

        // The minimum dimension threshold (the shortest side) of the
        // cropped image to be called as a valid one.
        private const val THRESHOLD = 160
    }
}
