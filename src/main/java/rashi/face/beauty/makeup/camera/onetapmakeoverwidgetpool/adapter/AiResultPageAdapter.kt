/*
 * Feeds a RecyclerView on the AI result page with a title row followed by one row per similar
 * look. The constructor puts a placeholder item in front of the given looks. getItemViewType maps
 * position 0 to TITLE and every other position to SIMILAR_LOOK; the ViewType entries create the
 * matching holders. On bind, the selection state is copied onto the row view first, because the
 * look holder uses it to show its buttons and make the photo clickable. Clicks open a post screen,
 * or a try-look screen that receives the current activity's extras.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pf.common.PfCommon
import com.pf.common.utility.HangupFilters
import com.pf.common.utility.ViewChain
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.AiBaEditViewActivity
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.AiBaPostActivity
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.AiBaTryLookCameraActivity
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.adapter.AiResultPageAdapter.SimilarLookItem
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter.ListItem
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory

class AiResultPageAdapter(
        activity: Activity,
        items: List<SimilarLookItem>
) : BaseRecyclerAdapter<SimilarLookItem, AiResultPageAdapter.ResultViewHolder>(activity, ViewType.values().toList()) {

    init {
        // The first row is a placeholder item shown as the title
        val aiResultListItems = mutableListOf<SimilarLookItem>(
                SimilarLookItem(similarLookInfo = SimilarLookInfo()))
        // Because of the placeholder, the look at index i of items sits at adapter position i + 1.
        aiResultListItems.addAll(items)
        replaceItems(aiResultListItems)
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // Ordinals follow declaration order, which is also the order of the factory list given
            // to the base class. Reordering the enum entries would therefore change which holder
            // each view type maps to.
            0 -> ViewType.TITLE.ordinal
            else -> ViewType.SIMILAR_LOOK.ordinal
        }
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // These flags must be set before bind, since SimilarLookViewHolder.bind reads isActivated
        // to decide what to show.
        holder.itemView.isActivated = isSelected(position)
        holder.itemView.isSelected = isSelected(position)
        holder.bind(activity, getItem(position))
    }

    enum class ViewType : ViewHolderFactory<ResultViewHolder> {
        SIMILAR_LOOK {
            override fun createViewHolder(
                    inflater: LayoutInflater,
                    parent: ViewGroup
            ): ResultViewHolder {
                return createSimilarLookHolder(inflater, parent)
            }

            private fun createSimilarLookHolder(
                    inflater: LayoutInflater,
                    parent: ViewGroup
            ): ResultViewHolder {
                val holderView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_similar_look, parent, false)
                return ResultViewHolder.SimilarLookViewHolder(holderView)
            }
        },
        TITLE {
            override fun createViewHolder(
                    inflater: LayoutInflater,
                    parent: ViewGroup
            ): ResultViewHolder {
                return createTitleHolder(inflater, parent)
            }

            private fun createTitleHolder(
                    inflater: LayoutInflater,
                    parent: ViewGroup
            ): ResultViewHolder {
                val holderView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_aiba_result_page_title, parent, false)
                return ResultViewHolder.TitleViewHolder(holderView)
            }
        }
    }

    open class ResultViewHolder(itemView: View) : SelectableAdapter.SelectableViewHolder(itemView) {

        open fun bind(activity: Activity, item: SimilarLookItem) {

        }

        class TitleViewHolder(itemView: View) : ResultViewHolder(itemView) {
            private val titleView: TextView = itemView.findViewById<TextView>(R.id.title)!!

            override fun bind(activity: Activity, item: SimilarLookItem) {
                // The title's format argument is always "50", and the item passed in is not used.
                titleView.text = String.format(
                        activity.resources.getString(R.string.top_beauty_looks_suitable_for_you),
                        "50"
                )
            }
        }

        class SimilarLookViewHolder(itemView: View) : ResultViewHolder(itemView) {
            private val photoView: ImageView = itemView.findViewById<ImageView>(R.id.similarLookPhoto)!!
            private val infoButton: View = itemView.findViewById<View>(R.id.btnInfo)!!
            private val borderView: View = itemView.findViewById<View>(R.id.border)!!
            private val percentageValue: TextView = itemView.findViewById<TextView>(R.id.similarPercentageValue)!!
            private val percentageSign: TextView = itemView.findViewById<TextView>(R.id.similarPercentageSign)!!
            private val tryItButton: View = itemView.findViewById<View>(R.id.tryIt)!!

            /**
             * The info button, border and try-it button are grouped so they can be shown or hidden
             * together according to the row's selection.
             */
            private val clickableViews = ViewChain.of(infoButton, borderView, tryItButton)

            /**
             * Listeners are set again on every bind so that a recycled holder acts on its current
             * item and not on the one it showed before.
             */
            override fun bind(activity: Activity, item: SimilarLookItem) {
                if (itemView.isActivated) {
                    clickableViews.show()
                } else {
                    clickableViews.gone()
                }

                percentageValue.text = item.similarLookInfo.percentage.toString()
                percentageSign.text = "%"
                photoView.setImageURI(Uri.parse(item.similarLookInfo.imgUrl))
                infoButton.setOnClickListener {
                    // An empty postId does nothing. A non-empty postId must parse as a Long,
                    // because startPostActivity passes it through toLong.
                    if (!TextUtils.isEmpty(item.similarLookInfo.postId)) {
                        startPostActivity(activity, item.similarLookInfo.postId)
                    }
                }
                tryItButton.setOnClickListener {
                    startTryLookActivity(activity, item.similarLookInfo.lookId)
                }
                if (itemView.isActivated) {
                    photoView.isClickable = true
                    photoView.setOnClickListener {
                        startTryLookActivity(activity, item.similarLookInfo.lookId)
                    }
                } else {
                    photoView.isClickable = false
                }
            }

            companion object {
                private fun buildPostUri(postId: String): Uri {
                    val context = PfCommon.getContext()
                    // For postId "123" this gives the app scheme read from resources followed by
                    // "://post/123".
                    return Uri.parse("${context.resources.getString(R.string.appscheme_ybc)}://post/$postId")
                }

                private fun startPostActivity(activity: Activity, postId: String) {
                    val postUri = buildPostUri(postId)
                    activity.startActivity(Intent(activity, AiBaPostActivity::class.java).apply {
                        putExtra("PostId", postId.toLong())
                        putExtra("ShowTopPanel", true)
                        putExtra("ScrollPosition", 0)
                        putExtra("ForceHideRelatedPost", false)
                        data = postUri
                    })
                }

                private fun startTryLookActivity(activity: Activity, lookId: String) {
                    // Nothing is launched when the filter built for this activity does not pass.
                    val activityFilter = HangupFilters.forActivity(activity)
                    if (activityFilter.pass()) {

                        val intent =
                            if (activity.intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false)) {
                                Intent(activity, AiBaEditViewActivity::class.java).apply {
                                    putExtra("imageURL", activity.intent.getStringExtra("AI_BA_IMAGE_PATH"))
                                }
                            } else {
                                Intent(activity, AiBaTryLookCameraActivity::class.java)
                            }

                        // All of the current activity's extras are copied first, so the try-look
                        // extras added after them replace any existing extras with the same names.
                        intent.putExtras(activity.intent)
                        val context = PfCommon.getContext()
                        intent.putExtra(
                            context.resources.getString(R.string.BACK_TARGET_FINISH),
                            true
                        )
                        intent.putExtra("AI_BA_TRY_LOOK_MODE", true)
                        intent.putExtra("AI_BA_TRY_LOOK_ID", lookId)
                        activity.startActivity(intent)
                    }

                }
            }
        }
    }

    /**
     * The title row also uses a SimilarLookItem, built from a default SimilarLookInfo.
     */
    class SimilarLookItem(val similarLookInfo: SimilarLookInfo) : ListItem

    /**
     * Default values: empty ids and image URL, and a percentage of 50. These are what the
     * placeholder title item carries.
     */
    class SimilarLookInfo(
            val lookId: String = "",
            val percentage: Int = 50,
            val imgUrl: String = "",
            val postId: String = ""
    )
}
