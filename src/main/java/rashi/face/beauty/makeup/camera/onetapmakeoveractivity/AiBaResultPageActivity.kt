/*
 * Shows a photo chosen by an intent path, picks one of two watermarks from a stored preference,
 * and fills a three-column grid with looks read from AiBaImageCache. The grid's layout is set up
 * first, but the adapter is only created once the looks are built on an IO thread and delivered
 * back on the main thread. After the adapter is bound, position 1 is selected. Clicks move the
 * single selection to any position except 0.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.pf.common.utility.Log
import com.pf.common.utility.HangupFilters
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.adapter.AiResultPageAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import w.PfImageView
import java.io.File
import java.util.concurrent.Callable

/**
 * Shows the user's photo, a watermark and a three-column grid of similar looks built from
 * AiBaImageCache.getCurrentResponse().
 */
class AiBaResultPageActivity : BaseFragmentActivity() {
    private lateinit var backButton: View

    private lateinit var userPhoto: PfImageView

    private lateinit var defaultWatermark: View

    private lateinit var brandWatermark: ImageView

    private lateinit var similarResultRecyclerView: RecyclerView


    /**
     * Assigned only in bindAdapter. The span lookup reads it, and that lookup cannot run before
     * the adapter is set on the RecyclerView.
     */
    private lateinit var aiResultPageAdapter: AiResultPageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initViews looks up views, and initViews must run
        // before setupBackButton, which uses backButton.
        setContentView(R.layout.fragment_ai_ba_result)
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById<View>(R.id.btnBack)!!
        userPhoto = findViewById<PfImageView>(R.id.userPhoto)!!
        defaultWatermark = findViewById<View>(R.id.consultation_watermark)!!
        brandWatermark = findViewById<ImageView>(R.id.consultation_watermark_with_brand)!!
        loadUserPhoto()
        updateWatermark()
        setupRecyclerView()

        // The look list is built on the io scheduler and delivered on the main thread; the
        // subscription is handed to addDisposable. On failure PrepareErrorConsumer only logs the
        // error, so the grid stays without an adapter.
        addDisposable(loadLooks().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<AiResultPageAdapter.SimilarLookItem>> { looks ->
            Log.d("AiBAResultPageActivity", "prepare data success: $looks")
            if (looks != null) {
                bindAdapter(looks)
                // This runs after bindAdapter because it needs aiResultPageAdapter to be assigned.
                selectFirstItem()
            }
        }, PrepareErrorConsumer()))
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                // The activity finishes only when HangupFilters lets the click pass for this
                // activity; otherwise the click does nothing.
                if (HangupFilters.forActivity(this@AiBaResultPageActivity).pass()) {
                    finish()
                }
            }
        })
    }

    private fun selectFirstItem() {
        // Position 1 is used because position 0 is never selected by a click (see bindAdapter).
        aiResultPageAdapter.selectSingle(1)
    }

    private fun loadUserPhoto() {
        if (intent != null) {
            val path: String? = intent.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")
            // If the extra is missing or empty, or the file does not exist, nothing is set and the
            // view keeps what the layout gave it.
            if (!TextUtils.isEmpty(path)) {
                val file = File(path)
                if (file.exists()) {
                    userPhoto.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    private fun updateWatermark() {
        // This local variable shadows the field of the same name, so the field is reached through
        // this.defaultWatermark. A non-empty URI shows the brand image and hides the default
        // watermark; an empty one does the reverse.
        val defaultWatermark: String = QuickLaunchPreferenceHelper.QuickLaunchState.getBrandWatermarkUri()
        if (!TextUtils.isEmpty(defaultWatermark)) {
            brandWatermark.setImageURI(Uri.parse(defaultWatermark))
            brandWatermark.setVisibility(View.VISIBLE)
            this.defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            this.defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    private fun setupRecyclerView() {
        val mLayoutManager = GridLayoutManager(this, 3)
        mLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            public override fun getSpanSize(position: Int): Int {
                // SIMILAR_LOOK items take one of the three spans and every other view type fills
                // the whole row. For example, a full-row item at 0 followed by seven looks lays
                // out as rows of 1, 3, 3 and 1 items.
                return if (aiResultPageAdapter.getItemViewType(position) == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else 3
            }
        })
        similarResultRecyclerView = findViewById<RecyclerView>(R.id.similarResultRecyclerView)!!
        // A null item animator turns off RecyclerView's item animations, such as when the
        // selection changes.
        val anim: RecyclerView.ItemAnimator? = null
        similarResultRecyclerView.setItemAnimator(anim)

        similarResultRecyclerView.setLayoutManager(mLayoutManager)
    }

    private fun bindAdapter(looks: List<AiResultPageAdapter.SimilarLookItem>) {
        aiResultPageAdapter = AiResultPageAdapter(this, looks)
        aiResultPageAdapter.setAllClickListeners(object : SelectableAdapter.Trigger {
            public override fun onTrigger(sender: SelectableAdapter.SelectableViewHolder): Boolean {
                // Clicks on position 0 never change the selection, and the trigger returns true in
                // every case.
                if (sender.getAdapterPosition() != 0) {
                    aiResultPageAdapter.selectSingle(sender.getAdapterPosition())
                }
                return true
            }
        })
        similarResultRecyclerView.setAdapter(aiResultPageAdapter)
    }

    class SimilarLooksCallable : Callable<List<AiResultPageAdapter.SimilarLookItem>> {
        @Throws(Exception::class)
        public override fun call(): List<AiResultPageAdapter.SimilarLookItem> {
            return buildLooks()
        }

        private fun buildLooks(): List<AiResultPageAdapter.SimilarLookItem> {
            val looks: MutableList<AiResultPageAdapter.SimilarLookItem> = ArrayList()
            // While the cache still holds its default response, no looks are built and the list is
            // empty.
            if (AiBaImageCache.getCurrentResponse() != AiBaImageCache.getDefaultResponse()) {
                val response: RecommendationResponse = AiBaImageCache.getCurrentResponse()
                val basePath: String = response.basePath
                for (item: RecommendationResponse.Recommendation in response.recommendations) {
                    val id: String = item.id.toString()
                    // The similarity is scaled to a whole percentage by truncation, so 0.876
                    // becomes 87.6 and then 87.
                    val similarity: Int = (item.similarity.toFloat() * 100).toInt()
                    // The thumbnail is appended to basePath as-is, with no separator added.
                    val imageUrl: String = basePath + item.smallThumbnail
                    val postId: String = item.postId
                    val lookInfo: AiResultPageAdapter.SimilarLookInfo = AiResultPageAdapter.SimilarLookInfo(id, similarity, imageUrl, postId)
                    looks.add(AiResultPageAdapter.SimilarLookItem(lookInfo))
                }
            }
            return looks
        }
    }

    class PrepareErrorConsumer : Consumer<Throwable> {
        public override fun accept(throwable: Throwable) {
            Log.e("AiBAResultPageActivity", "prepare data error: ", throwable)
        }
    }

    private fun loadLooks(): Single<List<AiResultPageAdapter.SimilarLookItem>> {
        // fromCallable defers buildLooks until subscription, so the work runs on the scheduler
        // that subscribeOn chooses.
        return Single.fromCallable(SimilarLooksCallable())
    }

    companion object
}
