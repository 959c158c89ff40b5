/*
 * Holds process-wide state for one recommendation flow in a companion object: the current
 * RecommendationResponse and chosen look id, a map from response ids to look ids, a main and a
 * secondary bitmap, and JPEG files in a temp folder. loadBitmap fetches an image through Glide and
 * keeps it as the main bitmap. getCurrentLookName joins the response's base path with the chosen
 * look's thumbnail. clearResources undoes it all: it deletes the mapped looks from PanelDataCenter
 * first, then resets the response, map, folder and bitmaps.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.pf.common.utility.BitmapFileUtils
import com.pf.common.utility.FileUtils2
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter

class AiBaImageCache {

    companion object CacheAccessor {
        private var TAG: String = "AiBaUtils"
        private val CACHE_DIR = TempFolderHelper.getTempFolder() + "/aiba/"
        private var mainBitmap: Bitmap? = null
        private var secondaryBitmap: Bitmap? = null

        private val DEFAULT_RESPONSE = RecommendationResponse()
        /**
         * Keeps insertion order. Mapping a response id again replaces its look, and the values are
         * the looks that clearResources deletes.
         */
        private val responseToLookMap: MutableMap<String, String> = LinkedHashMap()
        private var currentResponse: RecommendationResponse = DEFAULT_RESPONSE
        private var currentLookId: String = ""

        fun getDefaultResponse(): RecommendationResponse = DEFAULT_RESPONSE

        fun getCurrentResponse(): RecommendationResponse = currentResponse

        fun getCurrentLookId(): String = currentLookId

        @JvmStatic
        fun getCurrentLookName(): String {
            // Compares the id's string form, so a recommendation with id 42 matches currentLookId
            // "42". With no match the result is empty, not the bare base path.
            val look = currentResponse.recommendations.find { it.id.toString() == currentLookId }
            return if (look != null) {
                val basePath = currentResponse.basePath
                basePath + look.largeThumbnail
            } else {
                ""
            }
        }

        @JvmStatic
        fun getMainBitmap(): Bitmap? = mainBitmap

        fun getSecondaryBitmap(): Bitmap? = secondaryBitmap

        fun saveBitmapToCache(image: Bitmap): String {
            // A recycled bitmap can't be compressed, so it gives an empty path and writes no file.
            if (image.isRecycled) { return "" }
            val formatter = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
            val timeString = formatter.format(System.currentTimeMillis())
            val cacheDir = File(CACHE_DIR)
            // The folder is recreated when missing, since clearCacheDir deletes the whole folder.
            if (!cacheDir.exists()) { cacheDir.mkdirs() }
            val outputFile = File(cacheDir, "$timeString.jpg")
            BitmapFileUtils.saveToFile(image, Bitmap.CompressFormat.JPEG, outputFile.absolutePath)
            return outputFile.absolutePath
        }

        fun clearCacheDir() { FileUtils2.deleteRecursively(File(CACHE_DIR)) }

        fun mapResponseToLook(responseId: String, lookId: String) { responseToLookMap[responseId] = lookId }

        fun getLookIdForResponse(responseId: String): String =
            responseToLookMap[responseId] ?: ""

        /**
         * Returns the id the downloaded look has (see getLookIdForResponse).
         */
        fun setCurrentLookId(lookId: String): String { currentLookId = lookId; return getLookIdForResponse(lookId) }

        /**
         * Replaces the current response, not DEFAULT_RESPONSE, which clearResources later
         * restores.
         */
        fun setDefaultResponse(response: RecommendationResponse) { AiBaImageCache.currentResponse = response }

        fun setSecondaryBitmap(bitmap: Bitmap) { secondaryBitmap = bitmap }

        private fun setMainBitmap(bitmap: Bitmap) { mainBitmap = bitmap }

        private fun deleteLookPanels(): Completable =
            PanelDataCenter.deleteLooks(ArrayList(responseToLookMap.values))

        @JvmStatic
        @SuppressLint("CheckResult")
        fun clearResources(onFinally: Action) {
            // The map supplies the look ids, so panels are deleted before the map is cleared. If
            // deletion fails, the reset is skipped and the error is logged.
            deleteLookPanels()
                .andThen(
                    Completable.fromRunnable(Runnable {
                        currentResponse = getDefaultResponse()
                        responseToLookMap.clear()
                        clearCacheDir()
                        mainBitmap?.recycle()
                        mainBitmap = null
                        secondaryBitmap?.recycle()
                        secondaryBitmap = null
                    })
                )
                .doFinally(onFinally)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.d(TAG, "cleanResources completed.")
                    },
                    { throwable ->
                        Log.e(TAG, "cleanResources failed: ", throwable)
                    }
                )
        }

        @JvmStatic
        fun loadBitmap(context: Context, imageUrl: String): Single<Bitmap> =
            Single.fromFuture(
                Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.e(TAG, "onLoadFailed: ", e)
                            // Returning false leaves the outcome to Glide, so a failure reaches
                            // the future and the Single emits an error.
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d(TAG, "onResourceReady")
                            return false
                        }
                    }).submit()
            )
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // A successful load becomes the main bitmap, which clearResources later recycles.
                if (it != null) {
                    setMainBitmap(it)
                }
            }
    }
}
