/*
 * Displays pattern thumbnails in a selectable recycler list. The adapter seeds its items at
 * construction and reports a single view type for every row. The PATTERN factory inflates
 * item_pattern into a PatternViewHolder. On bind, the row's activated and selected flags mirror
 * the selection state. The holder then hides its extra icons and asks Glide to load the thumbnail
 * from either an app asset or a file on disk.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.signature.ObjectKey
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.ViewChain
import com.pf.ymk.model.YMKPrimitiveData
import java.io.File
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter

class AIPatternAdapter(activity: Activity, items: List<AIPatternAdapter.PatternItem>) : BaseRecyclerAdapter<AIPatternAdapter.PatternItem, AIPatternAdapter.PatternViewHolder>(activity, listOf(*ViewType.values())) {


    init {
         replaceItems(items)
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses PATTERN, the only ViewType, so all rows share one holder type.
        return ViewType.PATTERN.ordinal
    }

    override fun onBindViewHolder(aViewHolder: PatternViewHolder, aPosition: Int) {
        super.onBindViewHolder(aViewHolder, aPosition)

        // Both flags follow the same selection state, so selectors keyed on either one show the
        // chosen pattern.
        aViewHolder.itemView.isActivated = isSelected(aPosition)
        aViewHolder.itemView.isSelected = isSelected(aPosition)


        val item = getItem(aPosition) as PatternItem
        aViewHolder.bindPattern(item)
    }


    enum class ViewType : SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        PATTERN {
            override fun createViewHolder(aInflater: LayoutInflater, aParent: ViewGroup): PatternViewHolder {
                return createPatternViewHolder(aInflater, aParent)
            }
        };

        fun createPatternViewHolder(aInflater: LayoutInflater, aParent: ViewGroup): PatternViewHolder {
            // This inflates with the parent's context and attachToRoot set to false, which leaves
            // attaching the row to the RecyclerView.
            val view = LayoutInflater.from(aParent.context).inflate(R.layout.item_pattern, aParent, false)
            return PatternViewHolder(view)
        }
    }


    class PatternViewHolder(aView: View) : SelectableAdapter.SelectableViewHolder(aView) {

        /**
         * Each lookup is asserted non-null, so a layout that lacks any of these ids fails as soon
         * as the holder is created.
         */
        private val patternImage: ImageView = aView.findViewById<ImageView>(R.id.panel_beautify_template_button_image)!!
        private val newIcon: ImageView = aView.findViewById<ImageView>(R.id.panel_beautify_template_new_icon)!!
        private val closeIcon: ImageView = aView.findViewById<ImageView>(R.id.panel_beautify_template_close_icon)!!
        private val buttonContainer: View = aView.findViewById<View>(R.id.item_button_container)!!

        fun bindPattern(aItem: PatternItem) {
            // The new icon, close icon and button container are hidden on every bind, so a
            // recycled row cannot keep them visible.
            ViewChain.of(newIcon, closeIcon, buttonContainer).setVisibility(View.GONE)

            val manager = Glide.with(itemView)
            val request: RequestBuilder<Drawable>

            val patternPath = aItem.pattern.thumbnailPath
            // An asset URL is turned into an Android asset URI before loading; any other path is
            // treated as a local file.
            if (AssetUtils.isAssetUrl(patternPath)) {
                val uri = AssetUtils.toAndroidAssetUri(patternPath)
                request = manager.load(Uri.parse(uri))
            } else {
                // If the file does not exist, lastModified returns 0, so the signature stays the
                // same until the file appears.
                val file = File(patternPath)
                // The file's modification time keys the cache so edited patterns reload.
                request = manager.load(file).signature(ObjectKey(file.lastModified()))
            }
            request.into(patternImage)
        }


    }

    /**
     * Wraps one PatternData; bindPattern reads only its thumbnailPath.
     */
    class PatternItem(val pattern: YMKPrimitiveData.PatternData) : BaseRecyclerAdapter.ListItem


}
