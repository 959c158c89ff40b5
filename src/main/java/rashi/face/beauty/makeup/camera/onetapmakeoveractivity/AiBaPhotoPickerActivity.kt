/*
 * Lists the sample photos from a downloaded promotion assets folder in a three-column grid and
 * opens AiBaPhotoScanActivity for the one tapped. onCreate binds the back button and the grid.
 * Then loadSamplePhotoPaths reads the matching files, toPhotoItems wraps each path, and
 * PhotoAdapter shows them, drawing each one with Glide. The folder path is built once in the
 * companion object from the download folder and the consultation brand id, and every instance
 * shares it. A tap takes that item's path, drops the s before .jpg and starts the scan screen
 * marked as a sample photo.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pf.common.utility.HangupFilters

import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter

class AiBaPhotoPickerActivity : BaseFragmentActivity() {
    companion object {
        /**
         * Set once when the companion object is first initialized, so a later change of brand
         * setting is not picked up while the process lives.
         */
        private val folderPath : String

        private fun startScanActivity(activity: Activity, samplePhotoPath: String) {
            // Nothing starts unless the activity's hangup filter passes.
            if (HangupFilters.forActivity(activity).pass()) {
                val intent = Intent(activity, AiBaPhotoScanActivity::class.java)
                // Every "s.jpg" becomes ".jpg", so a listed look1s.jpg is sent as look1.jpg in the
                // same folder.
                intent.putExtra("AI_BA_IMAGE_PATH", samplePhotoPath.replace("s.jpg", ".jpg"))
                intent.putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                activity.startActivity(intent)
            }
        }

        init {
            folderPath = "${DownloadFolderHelper.getDownloadFolder()}/consultation_promotion_page/${ActionUrlHelper.toFolderName(ConsultationModeUnit.getBrandSetting().getBrandId() )}/assets/images/aiba/"
        }
    }


    private lateinit var backButton : View
    private lateinit var photosDisplayRecyclerView : RecyclerView
    private lateinit var photoAdapter : PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_picker)
        bindViews()
        setupBackButton()
    }
    private fun setupBackButton() {
        backButton.setOnClickListener { view ->
            if (HangupFilters.forActivity(this).pass()) finish()
        }
    }

    private fun bindViews() {
        backButton = findViewById<View>(R.id.btnBack)!!
        // The recycler view must be found and configured before setupAdapter assigns the adapter
        // to it.
        setupRecyclerView()
        setupAdapter(loadSamplePhotoPaths())

    }

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 3)
        photosDisplayRecyclerView = findViewById<RecyclerView>(R.id.photosDisplayRecyclerView)!!
        // With no animator, item changes and rebinds show without animation.
        photosDisplayRecyclerView.itemAnimator = null
        photosDisplayRecyclerView.layoutManager = gridLayoutManager
    }

    private fun setupAdapter(samplePhotoPaths : List<String>) {
        photoAdapter = PhotoAdapter(this, samplePhotoPaths.toPhotoItems())
        photoAdapter.setAllClickListeners(SelectableAdapter.Trigger(
                { viewHolder ->
                    startScanActivity(this, photoAdapter.getItem(viewHolder.getAdapterPosition()).imagePath)
                    return@Trigger true
                }))
        photosDisplayRecyclerView.adapter = photoAdapter
    }

    private fun List<String>.toPhotoItems() : List<PhotoAdapter.PhotoItem> {
        return ArrayList<PhotoAdapter.PhotoItem>().also { photoItems ->
            this.forEachIndexed { index, path ->
                photoItems.add(PhotoAdapter.PhotoItem(path))
            }
        }
    }
    private fun loadSamplePhotoPaths() : List<String> {
        // Sample photos are the "s.jpg" files in the downloaded promotion assets folder
        val fileList = File(folderPath).listFiles(FilenameFilter { pathname, filename ->  pathname.length() > 0 && filename.contains("s.jpg") }) ?: emptyArray<File>()
        // Files sort by path text, so 10s.jpg comes before 2s.jpg.
        fileList.sort()
        return ArrayList<String>().also { samplePathList ->
            fileList.forEach { img ->
                samplePathList.add(img.absolutePath)
            }
        }
        
    }

    class PhotoAdapter constructor(activity: Activity, items: List<PhotoItem>)
        : BaseRecyclerAdapter<PhotoAdapter.PhotoItem, PhotoAdapter.PhotoViewHolder>(activity, listOf(*ViewType.values())) {

        enum class ViewType : SelectableAdapter.ViewHolderFactory<PhotoViewHolder> {
            PHOTO {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PhotoViewHolder {
                    val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_aiba_sample_photo, parent, false)
                    return PhotoViewHolder(layout)
                }
            };
        }

        /**
         * Items are loaded at construction, so the adapter holds its data before it is attached.
         */
        init {  replaceItems(items) }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Both activated and selected mirror the selection, so state drawables in the item
            // layout can show it.
            holder.itemView.isActivated = isSelected(position)
            holder.itemView.isSelected = isSelected(position)
            holder.bindImage(getActivity(), getItem(position))
        }

        open class PhotoViewHolder(view: View) : SelectableAdapter.SelectableViewHolder(view) {
            private val imageView = view.findViewById<ImageView>(R.id.samplePhoto)!!

            open fun bindImage(activity: Activity, photoItem: PhotoItem) {
                // Decodes as ARGB_8888 with a center crop, and DiskCacheStrategy.ALL keeps both
                // the source and the transformed result on disk.
                val options = RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(activity).asBitmap().load(photoItem.imagePath).apply(options).into(imageView);
            }
        }

        /**
         * imagePath is the absolute path of a listed s.jpg file, and startScanActivity rewrites
         * this same path.
         */
        class PhotoItem constructor(val imagePath : String) : BaseRecyclerAdapter.ListItem
    }
}
