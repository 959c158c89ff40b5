/*
 * Shows AI-recommended makeup products and patterns, and lets the user switch between the
 * recommended "perfect color" look and a set of picked products. onActivityCreated reads the
 * recommendation response and seeds appliedProducts. It then runs one reactive chain: colorMap is
 * built on YmkDatabase.scheduler, the product list is set up on the main thread, pattern ids are
 * loaded and turned into items back on the database scheduler, and the pattern list and toggle
 * button are set up on the main thread. appliedProducts, colorMap and the two adapters are the
 * state that the click listeners share. The companion functions write colors, pattern paths and
 * extras into BeautyRegistry for each mode, and applyColors then applies them to the camera.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.common.base.Predicate
import com.google.common.collect.Collections2
import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.BeautyRegistry
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData.ColorData
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MultiProductItemInfoUnit
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraOverlayCallback
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit.AiRecommendHelper
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment
import java.util.HashMap
import java.util.Objects

/**
 * The base reports BeautyMode.UNDEFINED and has no-op hooks; subclasses narrow it through
 * getBeautyMode, productsForMode, setApplyEnabled and isSubMenuVisible.
 */
open class AIProductBasePanel : LiveBaseFragment() {

    /**
     * Palette ids the user has picked. It is taken from the response's appliedIds, and whether it
     * is empty decides if the perfect color view starts selected.
     */
    protected lateinit var appliedProducts: MutableList<String>
    /**
     * Keys are the lowercased last six hex characters of palette colors, and values are those
     * palette colors with intensity adjusted. It is set before the product adapter is built, and
     * applyColors reads it.
     */
    protected lateinit var colorMap: HashMap<String, ColorData>
    protected var patternAdapter: AIPatternAdapter? = null
    protected var productAdapter: AIProductAdapter? = null

    /**
     * Inflated in onCreateView; every view lookup in this panel goes through it.
     */
    @JvmField
    protected var panelView: View? = null
    private var patternToggleButton: View? = null
    /**
     * Shown while the pattern list animates and hidden when the animation ends.
     */
    private var showAnimBarrierView: View? = null
    private var subMenuRecyclerView: RecyclerView? = null
    private var productRecyclerView: RecyclerView? = null
    private var perfectColorView: View? = null
    private var perfectColorThumbnail: ImageView? = null
    /**
     * Created only after the async product setup, so listeners that run earlier must check
     * isInitialized before using it.
     */
    private lateinit var multiProductItemInfo: MultiProductItemInfoUnit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        panelView = inflater.inflate(R.layout.panel_ai_product_base, container, false)
        return panelView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        perfectColorView = panelView?.findViewById(R.id.perfectColorView)
        perfectColorThumbnail = panelView?.findViewById(R.id.perfectColorThumbnail)

        // Shows the photo from the recommendation response as the perfect color thumbnail.
        perfectColorThumbnail?.let { Glide.with(this).load(photoUrl()).into(it) }

        // Selecting the perfect color view deselects the products.
        perfectColorView?.setOnClickListener {
            // Products, colorMap and this unit are all assigned in the same async step, so an
            // early tap is ignored here rather than reaching uninitialized lateinit fields.
            if (!::multiProductItemInfo.isInitialized) return@setOnClickListener
            // With no beauty mode, the recommended makeup is reapplied (originalMode = false uses the
            // recommended color codes) and all picks are dropped. Otherwise only the palette ids
            // of the selected rows are removed, and apply is disabled.
            if (beautyMode == BeautyMode.UNDEFINED) {
                applyColors(false)
                appliedProducts.clear()
            } else {
                setApplyEnabled(false)
                val selectedIndices = productAdapter?.selectedPositions ?: emptyList()
                for (i in selectedIndices) {
                    val product = productAdapter?.getItem(i)
                    val paletteId = product?.paletteId ?: ""
                    appliedProducts.remove(paletteId)
                }
            }
            // Both branches end with no product row selected and the perfect color view selected,
            // which is the state syncSelection produces when no applied id matches a row.
            productAdapter?.clearSelection()
            setPerfectColorSelected(true)
            multiProductItemInfo.hide()
        }

        // Init appliedProducts
        val data = AiRecommendHelper.perfectColorModeResponse()
        appliedProducts = data.appliedIds
        // The view is preselected only when there are no applied ids; syncSelection later refines
        // this once the rows exist.
        setPerfectColorSelected(CollectionUtils.isEmpty(appliedProducts))

        // The adapter is attached to this view later, inside the async chain below, on the main
        // thread.
        productRecyclerView = panelView?.findViewById(R.id.productMenuRecyclerView)

        // Create colors
        addDisposable(colorMapObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                // Assigned before productsForMode and the adapter, because the adapter receives
                // this map.
                colorMap = it

                val products = productsForMode()
                // requireNonNull throws if the fragment has lost its activity by the time this
                // emission arrives.
                productAdapter = AIProductAdapter(Objects.requireNonNull<FragmentActivity>(activity), products, colorMap)
                productRecyclerView!!.adapter = productAdapter

                // Palette ids are passed in the same order as the product rows.
                multiProductItemInfo = MultiProductItemInfoUnit(Objects.requireNonNull<FragmentActivity>(activity), beautyMode, panelView, paletteIds(products), false)
                setupProductListener()
                // Must follow both the adapter and multiProductItemInfo, since syncSelection reads
                // each of them.
                syncSelection()
                // The value is ignored; it only lets the chain move on to loading patterns on
                // YmkDatabase.scheduler.
                Single.just(true)
            }
            // PatternGUIDs
            .observeOn(YmkDatabase.scheduler)
            .flatMap {
                (loadPatterns())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { patternItems ->
                    subMenuRecyclerView = panelView?.findViewById(R.id.subMenuRecyclerView)
                    subMenuRecyclerView?.itemAnimator = null // Avoid the extra animation.
                    // The pattern rows are built from the items PatternLoader produced, in
                    // pattern-id order.
                    patternAdapter = AIPatternAdapter(activity!!, patternItems)
                    subMenuRecyclerView!!.adapter = patternAdapter

                    patternToggleButton = panelView?.findViewById(R.id.liveCamShowPatternButton)
                    setupPatternListener()
                    // An empty registry path selects row 0. indexOfPattern also falls back to 0
                    // for an id it cannot find.
                    val currentPattern = BeautyRegistry.getInstance().getPath(beautyMode)
                    patternAdapter?.let {
                        val index = if (TextUtils.isEmpty(currentPattern)) 0 else indexOfPattern(currentPattern)
                        it.selectSingle(index)
                    }
                    showAnimBarrierView = panelView?.findViewById(R.id.showAnimBarrierView)
                    // Which animation runs is decided from the button's activated flag and the
                    // list's visibility at the moment of the click.
                    patternToggleButton!!.setOnClickListener { v ->
                        val isRecyclerViewVisible = subMenuRecyclerView != null && subMenuRecyclerView!!.visibility == View.VISIBLE
                        // The list hides only when the button is activated and the list is
                        // visible; every other case shows it. For example, the first tap (not
                        // activated) shows the list and sets activated, so the next tap hides it.
                        val animator = if (v.isActivated && isRecyclerViewVisible)
                            LiveMakeupPanel.PanelAnimations.createHideAnimator(subMenuRecyclerView, patternToggleButton, null)
                        else
                            LiveMakeupPanel.PanelAnimations.createShowAnimator(subMenuRecyclerView, patternToggleButton, null)
                        animator.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator) {
                                // The button stays disabled for the whole animation, so it cannot
                                // start a second animation midway.
                                showBarrier()
                                // Takes the negation of the visibility before the click: true when
                                // the list is being shown, false when it is being hidden.
                                // setGridVisible below follows the same rule.
                                setTouchEnabled(!isRecyclerViewVisible)
                                v.isEnabled = false
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                setGridVisible(!isRecyclerViewVisible)
                                hideBarrier()
                                v.isEnabled = true
                            }
                        })
                        animator.start()
                        // Activated flips at click time, not when the animation ends.
                        v.isActivated = !v.isActivated
                    }
                    // Whether the toggle appears at all comes from the isSubMenuVisible hook,
                    // which is true in the base.
                    patternToggleButton!!.visibility = if (isSubMenuVisible()) View.VISIBLE else View.GONE
                },
                ErrorLogger
            ))
    }

    /**
     * Linear scan over the rows; a row with no pattern compares as an empty id. Returns 0 when
     * nothing matches, so an unknown pattern selects the first row. Needs patternAdapter set.
     */
    private fun indexOfPattern(patternId: String): Int {
        for (i in 0 until patternAdapter!!.itemCount) {
            val item = patternAdapter?.getItem(i)
            val itemPattern = item?.pattern?.patternId ?: ""
            if (Objects.equals(itemPattern, patternId)) {
                return i
            }
        }
        return 0
    }

    /**
     * Keeps the product order, so entry i belongs to row i of the product adapter.
     */
    private fun paletteIds(products: List<AIProductAdapter.ProductItem>): List<String> {
        val paletteIds = ArrayList<String>()
        for (product in products) {
            paletteIds.add(product.paletteId)
        }
        return paletteIds
    }

    /**
     * Maps the mode's pattern ids to adapter items through PatternLoader.
     */
    private fun loadPatterns(): Single<List<AIPatternAdapter.PatternItem>> {
        return getPatterns(beautyMode).flatMap(PatternLoader)
    }

    /**
     * The perfect-color click branch and productsForMode both depend on this value.
     */
    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.UNDEFINED
    }

    /**
     * A click on any row first adds every non-empty palette id of all rows to appliedProducts,
     * skipping duplicates. Selection changes only if no row was selected: then every row is
     * selected (for 3 rows, [0, 1, 2]), apply is enabled, the perfect color view is deselected and
     * the info unit is shown. A click while rows are already selected leaves the selection
     * unchanged.
     */
    open fun setupProductListener() {
        productAdapter?.setAllClickListeners(object : SelectableAdapter.Trigger {
            override fun onTrigger(holder: SelectableAdapter.SelectableViewHolder): Boolean {
                val selectedIndices = ArrayList<Int>()
                for (i in 0 until productAdapter!!.itemCount) {
                    selectedIndices.add(i)

                    val product = productAdapter?.getItem(i)
                    val paletteId = product?.paletteId ?: ""
                    if (!TextUtils.isEmpty(paletteId) && !appliedProducts.contains(paletteId)) {
                        appliedProducts.add(paletteId)
                    }
                }
                if (CollectionUtils.isEmpty(productAdapter!!.selectedPositions)) {
                    productAdapter!!.setSelectedPositions(selectedIndices)

                    setApplyEnabled(true)
                    setPerfectColorSelected(false)
                    multiProductItemInfo.show()
                }
                return true
            }
        })
    }

    /**
     * No-op in the base; subclasses override it to react to the apply state.
     */
    open fun setApplyEnabled(enabled: Boolean) {

    }

    /**
     * Controls whether the pattern toggle button is shown.
     */
    open fun isSubMenuVisible(): Boolean {
        return true
    }

    open fun clearCache() {
    }

    /**
     * For each product of this mode, loads its palette colors and keeps the ones whose lowercased
     * last six characters appear among the product's six-character codes. For example, palette
     * "FF1A2B3C" gives the key "1a2b3c", which is kept if the product lists "1a2b3c" or
     * "001a2b3c". Runs on YmkDatabase.scheduler, so the blockingGet for lipstick waits on that
     * thread.
     */
    private fun colorMapObservable(): Single<HashMap<String, ColorData>> {
        return Single.fromCallable<HashMap<String, ColorData>> {
            val colorMap = HashMap<String, ColorData>()
            for (product in productsForMode()) {
                val tsPalette = PanelDataCenter.getPalette(product.paletteId)
                val colors = PanelDataCenter.getPaletteColors<ColorData>(tsPalette)
                if (colors != null) {
                    for (color in colors) {
                        val oldColorCode = color.colorCode
                        val newColorCode = lastSixChars(oldColorCode).lowercase()
                        if (colorCodesOf(product).contains(newColorCode)) {
                            when (product.beautyMode) {
                                // Eye shadow takes the default intensity of the panel's mode, not
                                // the product's.
                                BeautyMode.EYE_SHADOW -> color.setIntensity(defaultIntensity(beautyMode))
                                BeautyMode.LIP_STICK -> {
                                    val lipColorStrength = PanelDataCenter.getColorIntensities(recommendProductMisc().lipstickPatterns[0], product.paletteId).blockingGet()
                                    // Uses the first stored intensity for the first lipstick
                                    // pattern and this palette; if there is none, the lipstick
                                    // default is used.
                                    val strength = if (CollectionUtils.isEmpty(lipColorStrength)) defaultIntensity(product.beautyMode) else lipColorStrength[0].toInt()
                                    color.setIntensity(strength)
                                }
                                else -> {}
                            }
                            // When two palettes share a code, the later one overwrites the earlier
                            // one.
                            colorMap[newColorCode.lowercase()] = color
                        }
                    }
                }
            }
            colorMap
        }.subscribeOn(YmkDatabase.scheduler)
    }

    /**
     * Compares modes by identity and returns a new list, so callers may change it freely.
     */
    open fun productsForMode(): List<AIProductAdapter.ProductItem> {
        return Lists.newArrayList(
            Collections2.filter(recommendProducts(),
                Predicate<AIProductAdapter.ProductItem> { productItem -> productItem?.beautyMode === beautyMode }))
    }

    /**
     * Reads the response again on each call.
     */
    private fun photoUrl(): String {
        val data = AiRecommendHelper.perfectColorModeResponse()
        return data.photoDownloadUrl
    }

    private fun showBarrier() {
        showAnimBarrierView?.setVisibility(View.VISIBLE)
    }

    private fun hideBarrier() {
        showAnimBarrierView?.setVisibility(View.GONE)
    }

    /**
     * Does nothing unless the camera implements CameraOverlayCallback; setGridVisible follows the
     * same rule.
     */
    protected fun setTouchEnabled(enabled: Boolean) {
        if (camera is CameraOverlayCallback) {
            (camera as CameraOverlayCallback).setTouchEnabled(enabled)
        }
    }

    protected fun setGridVisible(visible: Boolean) {
        if (camera is CameraOverlayCallback) {
            (camera as CameraOverlayCallback).setGridVisible(visible)
        }
    }

    /**
     * Drives the selected state of the perfect color view, which is the inverse of having products
     * picked.
     */
    fun setPerfectColorSelected(isSelected: Boolean) {
        perfectColorView?.isSelected = isSelected
    }

    /**
     * Trims codes the same way lastSixChars does but keeps no lowercasing, so "00ff8800" becomes
     * "ff8800". Codes shorter than six characters are reported and kept whole.
     */
    private fun colorCodesOf(product: AIProductAdapter.ProductItem): List<String> {
        val colorCodes = ArrayList<String>()
        for (colorCode in product.colorCodes) {
            if (colorCode.length < 6) {
                Log.report("AIProductBasePanel", IllegalArgumentException("Color code has less than 6 characters!"))
                colorCodes.add(colorCode)
                continue
            }
            colorCodes.add(colorCode.substring(colorCode.length - 6))
        }
        return colorCodes
    }

    /**
     * Selects every row whose palette id is in appliedProducts. If none match, the perfect color
     * view is selected and the info unit hidden; otherwise the rows are selected and the info is
     * shown.
     */
    private fun syncSelection() {
        val selectedIndices = ArrayList<Int>()
        for (i in 0 until productAdapter!!.itemCount) {
            val product = productAdapter?.getItem(i)
            val paletteId = product?.paletteId ?: ""
            if (appliedProducts.contains(paletteId)) {
                selectedIndices.add(i)
            }
        }
        if (!CollectionUtils.isEmpty(selectedIndices)) {
            productAdapter?.setSelectedPositions(selectedIndices)
            multiProductItemInfo.show()
        } else {
            setPerfectColorSelected(true)
            multiProductItemInfo.hide()
        }
    }

    /**
     * Selecting a pattern enables apply only when at least one product row is selected.
     */
    fun setupPatternListener() {
        patternAdapter?.setAllClickListeners(object : SelectableAdapter.Trigger {
            override fun onTrigger(holder: SelectableAdapter.SelectableViewHolder): Boolean {
                patternAdapter?.selectSingle(holder.adapterPosition)
                val productCount = productAdapter?.selectedCount!!
                setApplyEnabled(productCount > 0)
                return true
            }
        })
    }

    /**
     * Fling does nothing in this panel, though isFlingEnabled reports true.
     */
    override fun onFling(direction: FlingGestureListener.Direction) {

    }

    override fun onFlingStart() {

    }

    override fun isFlingEnabled(): Boolean {
        return true
    }

    override fun getLiveTag(): String? {
        return null
    }

    override fun getRootView(): View? {
        return null
    }

    /**
     * Writes the effects of every recommended mode into BeautyRegistry through
     * applyProductEffects, which blocks, then builds a makeup configuration from the same mode
     * list and applies it to the camera. The list is copied so both steps see the same modes.
     */
    protected open fun applyColors(originalMode: Boolean) {
        val recommendedModes = ArrayList(AiRecommendHelper.getRecommendedModes())
        applyProductEffects(originalMode, recommendedModes, colorMap)
        val kernel = camera.cameraConfig
        val configuration = kernel.effectCtrl.buildMakeupConfiguration(recommendedModes)
        camera.cameraConfig.applyEffect(configuration)
    }

    /**
     * Stateless helpers that read the recommendation response and the brand setting on each call.
     */
    companion object PaletteRepository {

        /**
         * One ProductItem per recommended product, in response order; the mode comes from the SKU
         * type name. Eye shadow keeps the response's shade name, and every other mode uses the SKU
         * display name from SkuManager.
         */
        fun recommendProducts(): List<AIProductAdapter.ProductItem> {
            val data = AiRecommendHelper.perfectColorModeResponse()
            val products = ArrayList<AIProductAdapter.ProductItem>()
            for (recommendProduct in data.recommendProducts) {
                val type = recommendProduct.skuTypeXMLName
                val icon = recommendProduct.productIcon
                var shadeName = recommendProduct.shadeName
                val skuGUID = recommendProduct.skuGUID
                val skuItemGUID = recommendProduct.skuItemGUID
                val hexColorCodes = recommendProduct.hexColorCodes
                val beautyMode = SkuTemplateUtils.toBeautyMode(type)
                if (beautyMode !== BeautyMode.EYE_SHADOW) {
                    shadeName = SkuManager.getInstance().getSkuDisplayName(skuGUID, SkuUnit2.isWhiteListed(skuGUID))
                }
                products.add(AIProductAdapter.ProductItem(skuItemGUID, shadeName, icon, hexColorCodes, beautyMode))
            }
            return products
        }

        /**
         * Each call reads the response again; there is no caching.
         */
        fun recommendProductMisc() = AiRecommendHelper.perfectColorModeResponse().recommendProductMisc

        /**
         * Last six characters.
         * Input : aaaaaa. Output aaaaaa
         * Input : 00aaaaaa. Output aaaaaa.
         * @param colorCode hex value of the color code.
         */
        fun lastSixChars(colorCode: String): String {
            // A code shorter than six characters comes back whole, so a lookup keyed by six
            // characters will not match it.
            if (colorCode.length < 6) {
                Log.report("AIProductBasePanel", IllegalArgumentException("Color code has less than 6 characters!"))
                return colorCode
            }
            return colorCode.substring(colorCode.length - 6)
        }

        /**
         * For lipstick codes longer than six characters, characters 0–1 are the transparency in
         * hex, 2–3 the blend, and the color starts at index 6. For example, "ff40001a2b3c" gives
         * transparency 255, blend 64 and color #1a2b3c. Other modes drop the first two characters
         * of a longer code, so "ff1a2b3c" becomes #1a2b3c. All results start at defaultIntensity.
         */
        fun toColor(mode: BeautyMode, colorCode: String): ColorData {
            if (mode === BeautyMode.LIP_STICK) {
                if (colorCode.length > 6) {
                    val colorCodeValue = colorCode.substring(6)
                    val alphaString = colorCode.substring(0, 2)
                    val transparent = Integer.parseInt(alphaString, 16)
                    val blendString = colorCode.substring(2, 4)
                    val blend = Integer.parseInt(blendString, 16)
                    return ColorData(Color.parseColor("#$colorCodeValue"), defaultIntensity(mode), "",
                        transparent, blend, false, 0, ColorData.Extra.of(""), 0, "")
                } else {
                    val colorData = ColorData(Color.parseColor("#$colorCode"), defaultIntensity(mode), null, -1, -1, false, 0, null, 0, null)
                    colorData.setIntensity(defaultIntensity(mode))
                    return colorData
                }
            }
            val colorCodeValue = if (colorCode.length > 6) colorCode.substring(2) else colorCode
            val colorData = ColorData(Color.parseColor("#$colorCodeValue"), defaultIntensity(mode), null, -1, -1, false, 0, null, 0, null)
            colorData.setIntensity(defaultIntensity(mode))
            return colorData
        }

        /**
         * Lipstick and blush use the applied list unless it is empty or its first entry is null,
         * in which case the recommended list is used. Eye shadow fills each null slot from the
         * recommended list at the same index, so that list must be at least as long. Other modes
         * get an empty list.
         */
        fun appliedColorCodes(beautyMode: BeautyMode): List<String> {
            when (beautyMode) {
                BeautyMode.LIP_STICK -> {
                    val misc = recommendProductMisc()
                    val appliedColors = misc.lipstickColors
                    if (CollectionUtils.isEmpty(appliedColors) || appliedColors[0] == null) {
                        return misc.lipstickPfColors
                    }
                    return appliedColors
                }
                BeautyMode.BLUSH -> {
                    val misc = recommendProductMisc()
                    val appliedColors = misc.blushColors
                    if (CollectionUtils.isEmpty(appliedColors) || appliedColors[0] == null) {
                        return misc.blushPfColors
                    }
                    return appliedColors
                }
                BeautyMode.EYE_SHADOW -> {
                    val misc = recommendProductMisc()
                    val eyeshadowColorCodes = misc.eyeshadowColors
                    val eyeshadowPfColorCodes = misc.eyeshadowPfColors
                    val result = ArrayList<String>()
                    for (i in eyeshadowColorCodes.indices) {
                        if (eyeshadowColorCodes[i] != null) {
                            result.add(eyeshadowColorCodes[i])
                        } else {
                            result.add(eyeshadowPfColorCodes[i])
                        }
                    }
                    return result
                }
                else -> {
                    return emptyList()
                }
            }
        }

        /**
         * Always the recommended lists, whatever the user applied; other modes get an empty list.
         */
        fun recommendedColorCodes(beautyMode: BeautyMode): List<String> {
            when (beautyMode) {
                BeautyMode.LIP_STICK -> {
                    return recommendProductMisc().lipstickPfColors
                }
                BeautyMode.BLUSH -> {
                    return recommendProductMisc().blushPfColors
                }
                BeautyMode.EYE_SHADOW -> {
                    return recommendProductMisc().eyeshadowPfColors
                }
                else -> {
                    return emptyList()
                }
            }
        }

        /**
         * Collects the brand setting's pattern GUIDs whose type maps to this mode. Lipstick
         * ignores them and uses the response's lipstick patterns, and blush returns them as they
         * are. Eye shadow keeps only patterns with as many colors as the recommended eye shadow
         * codes; with 3 recommended codes, only 3-color patterns remain. The filter runs when the
         * Single is subscribed to.
         */
        fun getPatterns(beautyMode: BeautyMode): Single<List<String>> {
            val appliedBeautySettings = ArrayList<String>()
            val bs = ConsultationModeUnit.getBrandSetting()
            val appliedSettings = bs.aiRecommend
            for (applySettings in appliedSettings.patterns) {
                val mode = SkuTemplateUtils.toBeautyMode(applySettings.patternType)
                if (mode === beautyMode) {
                    appliedBeautySettings.addAll(applySettings.guidList)
                }
            }

            when (beautyMode) {
                BeautyMode.LIP_STICK -> {
                    return (Single.just(recommendProductMisc().lipstickPatterns))
                }
                BeautyMode.BLUSH -> {
                    return (Single.just(appliedBeautySettings))
                }
                BeautyMode.EYE_SHADOW -> {
                    return (Observable.fromIterable(appliedBeautySettings)
                        .filter { patternId ->
                            val patternColors = PanelDataCenter.getPattern(patternId).colors
                            (patternColors.size == recommendedColorCodes(beautyMode).size)
                        }.toList())
                }
                else -> {
                    return (Single.just(emptyList<String>()))
                }
            }
        }

        /**
         * With originalMode, the applied color codes and the recommended products are used. Without it, the
         * recommended codes and no products are used. This call blocks the calling thread on
         * getPatterns and getPatternAsync.
         */
        fun applyProductEffects(originalMode: Boolean, effectModes: List<BeautyMode>, colorMap: HashMap<String, ColorData>) {
            // The current registry is written to for every mode in the loop.
            val br = BeautyRegistry.getCurrent()
            for (mode in effectModes) {
                // originalMode picks the applied codes; otherwise the recommended codes are used.
                val appliedColorStrings = if (originalMode) appliedColorCodes(mode) else recommendedColorCodes(mode)
                val appliedColorDataList = ArrayList<ColorData>()
                for (appliedColorCode in appliedColorStrings) {
                    val lastSixChars = lastSixChars(appliedColorCode)
                    val colorData: ColorData
                    // A palette color from colorMap is reused when its six-character key matches.
                    // Blush always builds a fresh color through toColor with the default
                    // intensity. For example, "001a2b3c" looks up "1a2b3c".
                    if (colorMap.keys.contains(lastSixChars) && mode !== BeautyMode.BLUSH) {
                        colorData = colorMap[lastSixChars]!!
                    } else {
                        colorData = toColor(mode, appliedColorCode)
                        colorData.setIntensity(defaultIntensity(mode))
                    }
                    appliedColorDataList.add(colorData)
                }

                // Same name getDefaultPaletteName returns.
                br.setName(mode, "ai_product")
                br.setEffects(mode, appliedColorDataList)

                val products = if (originalMode) recommendProducts() else emptyList()
                // Lipstick takes its pattern from the first lipstick product; with no products
                // (recommended mode) it falls back to the response's first lipstick pattern. Other
                // modes keep the registry's current path.
                val lipstickPatternId = if (mode === BeautyMode.LIP_STICK) lipstickPatternId(products) else br.getPath(mode)
                val patternId: String
                // With no path, the first pattern from getPatterns is used. If there is none, the
                // mode keeps its name and effects but gets no path, is not saved and is not
                // enabled.
                if (TextUtils.isEmpty(lipstickPatternId)) {
                    val patternGuids = getPatterns(mode).blockingGet()
                    // Avoid the NoSuchElementException if the array size is 0.
                    if (CollectionUtils.isEmpty(patternGuids)) {
                        continue
                    }
                    patternId = patternGuids[0]
                } else {
                    patternId = lipstickPatternId
                }
                // Eye shadow stores control points built from the pattern and colors; lipstick
                // stores look parameters keyed by the pattern as extra id; blush stores only the
                // path.
                when (mode) {
                    BeautyMode.EYE_SHADOW -> {
                        br.setPath(mode, patternId)
                        val controlPoints = EyeShadowPanel3.createEffect(patternId, "ai_product", appliedColorDataList)
                        br.setExtra(mode, controlPoints)
                    }
                    BeautyMode.LIP_STICK -> {
                        val settings = ApplyEffectCtrl.LookSettings.LookSettingsBuilder()
                            .setBeautyMode(mode)
                            .setPatternId("ai_product")
                            .setExtraId(patternId)
                            .build()
                        br.setPath(mode, patternId)
                        br.setExtra(mode, PanelDataCenter.getLookParams(settings))
                    }
                    BeautyMode.BLUSH -> {
                        br.setPath(mode, patternId)
                    }
                    else -> {
                        Log.e("AIProductBasePanel", "ai product doesn't support this beauty mode:" + mode)
                    }
                }
                // Reached only when a pattern id was found, so only those modes are saved and
                // enabled.
                PanelDataCenter.saveAppliedPattern(mode, patternId)
                br.enable(mode)
            }
        }

        /**
         * The palette the AI product colours are named after: "ai_product" for every mode, the
         * palette id they are applied and registered under.
         */
        fun getDefaultPaletteName(beautyMode: BeautyMode): String {
            return "ai_product"
        }

        /**
         * Blush uses the registry's default strength; every other mode uses 80.
         */
        fun defaultIntensity(beautyMode: BeautyMode): Int {
            return if (beautyMode === BeautyMode.BLUSH) BeautyRegistry.defaultStrength(beautyMode).toInt() else 80
        }

        /**
         * Fetches, with blocking, the pattern of the first lipstick product by its palette id.
         * With no lipstick product, it uses the response's first lipstick pattern.
         */
        fun lipstickPatternId(products: List<AIProductAdapter.ProductItem>): String {
            if (!CollectionUtils.isEmpty(products)) {
                for (product in products) {
                    if (product.beautyMode === BeautyMode.LIP_STICK) {
                        val pattern = PanelDataCenter.getPatternAsync(product.paletteId).blockingGet()
                        return pattern.patternId
                    }
                }
            }
            return recommendProductMisc().lipstickPatterns[0]
        }
    }

}
