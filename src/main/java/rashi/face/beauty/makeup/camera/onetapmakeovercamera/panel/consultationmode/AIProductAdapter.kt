/*
 * Shows AI-suggested makeup products as a selectable list of swatch cards. Each item picks one of
 * four layouts from its beauty mode and color count, and the ViewType enum inflates that layout
 * into a ColorViewHolder. On each bind, the adapter first works out the item's selection state and
 * the shape of its background from its neighbours. ColorViewHolder.bind then fills in the name,
 * the thumbnail and the swatches. Lipstick items also get a texture mask, and shimmer patterns are
 * tinted with a color taken from a per-holder cache that PaletteLookup fills.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.pf.common.glide.transformation.RatioTransformation
import com.pf.common.utility.DisplayUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter.ListItem
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.SelectableViewHolder
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory
import java.util.Arrays
import java.util.Collections
import w.RoundedColorView
import w.TintableImageView

/**
 * colorMap is kept for the adapter's lifetime and passed to every bind. Its keys are matched
 * against the strings returned by PaletteRepository.lastSixChars, so both must use the same form.
 * ProductItem.viewType returns ViewType ordinals, so reordering the enum changes which ordinal
 * stands for which layout.
 */
class AIProductAdapter(
    activity: Activity, items: List<ProductItem>,
    private val colorMap: HashMap<String, YMKPrimitiveData.ColorData>
) : BaseRecyclerAdapter<AIProductAdapter.ProductItem, AIProductAdapter.ColorViewHolder>(
    activity, Arrays.asList(*AIProductAdapter.ViewType.values())
) {

    init {
        // The items are loaded during construction, so the list has content before any external
        // call.
        replaceItems(items)
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes from the item itself, as an ordinal of ViewType.
        return getItem(position).viewType
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // The base binding runs first. The activated and selected flags are then set from the same
        // selection state, so the item's drawables can react to either one.
        super.onBindViewHolder(holder, position)
        holder.itemView.isActivated = isSelected(position)
        holder.itemView.isSelected = isSelected(position)
        val backgroundType = getBackgroundType(position)
        val item = getItem(position)
        // The activity-scoped asset loader is only used in the lipstick branch, to fetch the
        // texture drawable.
        holder.bind(item, backgroundType, colorMap,
                AssetImageLoader.getManager(activity))
    }

    // Selected neighbours decide whether the item is drawn as part of a joined selection strip
    private fun getBackgroundType(position: Int): BackgroundType {
        val preIndex = position - 1
        val nextIndex = position + 1
        // An unselected item always gets SINGLE, whatever its neighbours are.
        return if (!isSelected(position)) {
            BackgroundType.SINGLE
        } else if (isSelected(preIndex) && isSelected(nextIndex)) {
            BackgroundType.MIDDLE
        } else if (isSelected(preIndex) && !isSelected(nextIndex)) {
            BackgroundType.RIGHT
        } else if (!isSelected(preIndex) && isSelected(nextIndex)) {
            BackgroundType.LEFT
        } else {
            // This branch is reached only by a selected item with no selected neighbour on either
            // side.
            BackgroundType.SINGLE
        }
    }

    enum class BackgroundType {
        SINGLE, LEFT, RIGHT, MIDDLE
    }

    class ProductItem(val paletteId: String,
                          val productName: String,
                          val imagePath: String,
                          val colorCodes: List<String>,
                          val beautyMode: BeautyMode) : ListItem
    {
        // Eye shadow with 1, 2 or 3 codes gets the layout with that many swatches. Eye shadow with
        // 0 or with 4 or more codes falls back to the one-swatch layout. Every other mode uses
        // ONE_COLOR.
        val viewType: Int
            get() = if (beautyMode == BeautyMode.EYE_SHADOW) {
                when (colorCodes.size) {
                    1 -> ViewType.MULTI_COLOR_1.ordinal
                    2 -> ViewType.MULTI_COLOR_2.ordinal
                    3 -> ViewType.MULTI_COLOR_3.ordinal
                    else -> ViewType.MULTI_COLOR_1.ordinal
                }
            } else {
                ViewType.ONE_COLOR.ordinal
            }
    }

    class ColorViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        /**
         * Views are looked up once per holder. Every layout inflated by ViewType must contain
         * these ids, because a missing id fails at construction through !! or the non-null cast.
         */
        private val series: TextView = itemView.findViewById<View>(R.id.sku_series_text)!! as TextView
        private val seriesImage: ImageView = itemView.findViewById<View>(R.id.sku_series_thumbnail_image)!! as ImageView
        private val productItemView: View = itemView.findViewById(R.id.productItem)!!
        private val colorItemMaskView = itemView.findViewById<View>(R.id.colorItemMask) as TintableImageView
        private val colorGlossMaskView: View = itemView.findViewById(R.id.colorGlossMask)!!
        /**
         * Each holder keeps its own cache keyed by paletteId, with no size or expiry limit set. A
         * miss calls PaletteLookup, so the same palette can be loaded once in each holder that
         * shows it.
         */
        private val paletteExtraCache: LoadingCache<String, PatternRecord.MakeupParams> =
            CacheBuilder.newBuilder().build(CacheLoader.from(PaletteLookup))

        fun bind(item: ProductItem, type: BackgroundType, colorMap: HashMap<String, YMKPrimitiveData.ColorData>, worker: AssetImageLoader)
        {
            // The background drawable follows the position in the selection strip that
            // getBackgroundType computed.
            when (type) {
                BackgroundType.SINGLE -> productItemView.background = DisplayUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                BackgroundType.LEFT -> productItemView.background = DisplayUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                BackgroundType.RIGHT -> productItemView.background = DisplayUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                BackgroundType.MIDDLE -> productItemView.background = DisplayUtils.getDrawable(R.drawable.image_selector_multi_select_4)
            }
            series.setText(item.productName)
            // The thumbnail is decoded as ARGB_8888 and transformed with the value from
            // getImageViewAlpha, which depends on the mode.
            Glide.with(itemView).load(item.imagePath)
                .apply(RequestOptions().transform(RatioTransformation(this.getImageViewAlpha(item))).format(
                    DecodeFormat.PREFER_ARGB_8888)).into(seriesImage)
            var colors: String
            val colorSize = item.colorCodes.size
            // With no color codes, the swatch views are not touched at all.
            if (colorSize <= 0) {
                return
            }
            when (item.beautyMode ) {
                BeautyMode.EYE_SHADOW -> {
                    // Only as many swatch containers as there are codes get bound. For example,
                    // with 2 codes, color1 and color2 are bound and color3 is not touched.
                    when (colorSize) {
                        1 -> {
                            colors = (AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[0]))
                            bindFirstColor(colors, colorMap)
                        }
                        2 -> {
                            colors = (AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[0]))
                            bindFirstColor(colors, colorMap)
                            colors = (AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[1]))
                            bindSecondColor(colors, colorMap)
                        }
                        3 -> {
                            colors = (AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[0]))
                            bindFirstColor(colors, colorMap)
                            colors = (AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[1]))
                            bindSecondColor(colors, colorMap)
                            colors = (AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[2]))
                            bindThirdColor(colors, colorMap)
                        }
                        else -> Log.e("AIProductAdapter", "color size is unexpected!")
                    }
                }
                BeautyMode.LIP_STICK ->{
                    val colorItemColor: View = itemView.findViewById(R.id.colorItemColor)!!
                    // The first code is prefixed with "#" and parsed. Color.parseColor throws
                    // IllegalArgumentException if the result is not a valid color string.
                    colorItemColor.setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[0])))
                    // The pattern id is looked up for this single item. An empty result means no
                    // texture path, so no drawable is loaded.
                    colors = AIProductBasePanel.PaletteRepository.lipstickPatternId(Collections.singletonList(item))
                    val texPath =
                        if (!TextUtils.isEmpty(colors)) {
                            val texType: YMKPrimitiveData.LipstickType = YMKPrimitiveData.LipstickType.getByPatternId(colors)
                            texType.getTexturePath()
                        } else null
                    var bitmapDrawable: BitmapDrawable? = null
                    if (!TextUtils.isEmpty(texPath)) {
                        bitmapDrawable = worker.getDrawable(texPath!!)
                    }
                    // The shimmer branch needs both a shimmer pattern id and a texture that
                    // actually loaded. Otherwise the plain branch runs.
                    if (YMKPrimitiveData.isShimmerPattern(colors) && bitmapDrawable != null) {
                        val palette = lookupPaletteInfo(item.paletteId, paletteExtraCache)
                        // If the palette lookup failed, PatternRecord.EMPTY comes back and the
                        // default shimmer color is used instead.
                        val shimmerColor = if (palette != PatternRecord.EMPTY) palette.parseShimmerColor() else YMKPrimitiveData.DEFAULT_SHIMMER_COLOR
                        // Set color & tint
                        colorItemMaskView.setImageBitmap(bitmapDrawable.bitmap)
                        colorItemMaskView.setTintColor(ColorStateList.valueOf(shimmerColor))

                        // The gloss texture is fetched through a loader tied to the gloss view. If
                        // it is missing, the background becomes a BitmapDrawable with a null
                        // bitmap.
                        val shimmerBitmapDrawable = AssetImageLoader.getManagerForView(colorGlossMaskView).getDrawable(YMKPrimitiveData.getGlossTexturePath())
                        colorGlossMaskView.background = BitmapDrawable(colorGlossMaskView.context.resources,
                            if (shimmerBitmapDrawable == null) null else shimmerBitmapDrawable.bitmap)
                        colorGlossMaskView.visibility = View.VISIBLE
                    } else {
                        // Hiding the gloss view and clearing the tint here stops a recycled holder
                        // from keeping the shimmer look of an earlier lipstick.
                        colorGlossMaskView.visibility = View.GONE
                        colorItemMaskView.setImageDrawable(BitmapDrawable(colorItemMaskView.context.resources,
                            if (bitmapDrawable == null) null else bitmapDrawable.bitmap))
                        colorItemMaskView.clearTint()
                    }
                }
                else ->{
                    // Modes other than eye shadow and lipstick show a single swatch from the first
                    // code. The mask image, the tint and the gloss view are all reset.
                    colors = AIProductBasePanel.PaletteRepository.lastSixChars(item.colorCodes[0])
                    val colorItemColor: View = itemView.findViewById(R.id.colorItemColor)!!
                    colorItemColor.setBackgroundColor(Color.parseColor("#$colors"))
                    colorGlossMaskView.visibility = View.GONE
                    colorItemMaskView.setImageDrawable(null)
                    colorItemMaskView.clearTint()
                }
            }

        }

        private fun lookupPaletteInfo(
            paletteId: String, paletteExtraCache: LoadingCache<String, PatternRecord.MakeupParams>): PatternRecord.MakeupParams {
            return try {
                // Any Throwable from the load becomes EMPTY, and bind compares against EMPTY.
                // Under Guava's rules this includes a null returned by the loader, which is
                // reported as an exception.
                paletteExtraCache.get(paletteId)
            } catch (t: Throwable) {
                PatternRecord.EMPTY
            }
        }

        private fun getImageViewAlpha(item: ProductItem): Double {
            // The value is 0.7 for eye shadow and 0.75 for every other mode. It is passed as-is to
            // RatioTransformation.
            return when(item.beautyMode){
                BeautyMode.EYE_SHADOW -> {0.7}
                else-> {0.75}
            }
        }

        private fun bindColorView(color:String, colorContainer:View,colorMap: HashMap<String, YMKPrimitiveData.ColorData>) {
            val colorView: RoundedColorView = colorContainer.findViewById(R.id.colorView)!!
            val shimmerView: RoundedImageView = colorContainer.findViewById(R.id.textureShimmerImageView)!!
            val colorData = colorMap[color]
            // The shimmer overlay shows only when colorMap has an entry for this exact string and
            // that entry reports shimmer. A missing key hides the overlay.
            shimmerView.visibility = if (colorData?.isShimmer() ?: false) View.VISIBLE else View.GONE
            // The same "#"-prefixed parse is used here, so a code that is not valid hex throws.
            colorView.setColor(Color.parseColor("#$color"))
        }

        private fun bindFirstColor(color: String,colorMap: HashMap<String, YMKPrimitiveData.ColorData>) {
            // color1, color2 and color3 are the swatch containers. Each must hold colorView and
            // textureShimmerImageView, because bindColorView looks both up with !!.
            val color1: View = itemView.findViewById(R.id.color1)!!
            bindColorView(color,color1,colorMap)
        }
        private fun bindSecondColor(color: String,colorMap: HashMap<String, YMKPrimitiveData.ColorData>) {
            val color2: View = itemView.findViewById(R.id.color2)!!
            bindColorView(color,color2,colorMap)
        }
        private fun bindThirdColor(color: String,colorMap: HashMap<String, YMKPrimitiveData.ColorData>) {
            val color3: View = itemView.findViewById(R.id.color3)!!
            bindColorView(color,color3,colorMap)
        }
    }

    /**
     * Each constant inflates its own layout from the parent's context, not attached to the parent.
     * All four return ColorViewHolder, so every layout needs the ids that the holder looks up.
     */
    enum class ViewType : ViewHolderFactory<ColorViewHolder> {
        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ColorViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color, parent, false)
                return ColorViewHolder(view)
            }
        },MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ColorViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_1_color, parent, false)
                return ColorViewHolder(view)
            }
        },MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ColorViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_2_color, parent, false)
                return ColorViewHolder(view)
            }
        },MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ColorViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_3_color, parent, false)
                return ColorViewHolder(view)
            }
        }
    }


}
