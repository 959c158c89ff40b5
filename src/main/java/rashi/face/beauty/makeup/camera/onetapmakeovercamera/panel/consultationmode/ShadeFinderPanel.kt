/*
 * Shows a shade-finder panel in the live makeup camera. It splits the selected product's palettes
 * into two lists: shades matched against a skin color from the launching intent, and all remaining
 * shades. On setFilterApplied the lists are cleared and a fresh shade-menu adapter is made.
 * loadRecommendedProducts then ranks the palettes off the main thread, puts the matched ones in
 * the shade menu and the rest in paletteAdapter, re-attaches click listeners and runs the caller's
 * callback. Two tabs flip between the lists, and every tab check here treats index 0 as the shade
 * menu and its recycler view; a clicked shade becomes skuController.palette, which
 * createLiveFilter turns into a camera effect.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.torletro.clgpuimage.CLMakeupLiveFilter
import com.pf.common.PfCommon
import com.pf.common.glide.transformation.ScaleTransformation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.Callable

import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKShadeFinderMatchedEvent
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder.PaletteData
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder.ShadeFinderProduct
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment

class ShadeFinderPanel : OneBrandFoundationPanel() {

    /**
     * The lateinit views and tabs are bound here; setFilterApplied, the click handlers and
     * syncSelectedShade read mSkuSeriesImageView, mShadeFinderTab and mShadeMenuRecyclerView, and
     * reading a lateinit field before it is set throws.
     */
    override fun setupMenuViews() {
        bindSkuSeriesImage()
        bindSkinToneViews()
        setupCategoryTabs()
        initFromIntent()
    }

    /**
     * The image and item info are hidden and the matched tab is selected before reloading. The
     * Runnable runs only after the recommended shades are merged into both adapters. Inside it,
     * the series image loads only for a selected position above 0, so position 0 shows no image.
     * initExclusiveActionButtons runs only when applyFilter is true and some item is selected.
     */
    override fun setFilterApplied(applyFilter: Boolean) {
        hideSkuImageAndReset()
        attachCamera(mShadeFinderTab.getMatchedColorTab())
        setupItemActions(Runnable {
            updateTabVisibility()
            syncSelectedShade()
            val adapter = if (mShadeFinderTab.getSelectedTabIndex() == 0)
                mShadeMenuPaletteAdapter
            else
                paletteAdapter
            if (adapter.firstSelectedPosition != -1) {
                if (adapter.firstSelectedPosition > 0) {
                    val item = adapter.firstSelectedItem as PaletteAdapter.ActivatedItem
                    onSeriesSelected(item.getPalette())
                    loadProductImage()
                }
                if (applyFilter) {
                    initExclusiveActionButtons()
                }
            }
        })
    }

    /**
     * Applies the selected shade to the live makeup filter.
     * @return the applied filter, or `null` if nothing was applied.
     */
    override fun createLiveFilter(): CLMakeupLiveFilter? {
        val makeupCtrl = camera.cameraConfig.makeupCtrl
        val filter = makeupCtrl.liveFilter
        // Returns null without touching the effect when the camera has no live filter or neither
        // list has a valid selection.
        return if (filter != null && hasValidSelection()) {
            val paletteId = skuController.palette.paletteId
            // The adapter matters because resolveDefaultProduct receives it. A shade-menu
            // selection with the same palette id wins over paletteAdapter.
            val paletteAdapter = findPaletteAdapter(paletteId)
            val colorDescriptor = LiveBaseFragment.resolveDefaultProduct(skuController, beautyMode, paletteAdapter)
            if (colorDescriptor == null) {
                // no color to apply for this palette
                CameraBasePanel.applyEffect(camera, beautyMode)
                return null
            }
            val builder: ApplyEffectCtrl.ConfigurationBuilder = camera.cameraConfig.effectCtrl
                    .newModeBuilder(beautyMode)
                    .setAllPatternIds("")
                    .setAllPaletteIds(paletteId)
                    .setAllColors(listOf(colorDescriptor))
            // Setting 0 is saved to PanelDataCenter before applying, so it is stored even when the
            // apply below throws.
            PanelDataCenter.saveSetting(beautyMode, builder.settingAt(0))
            val applied = builder.build()
            try {
                // get() blocks the calling thread until the camera finishes applying. Any
                // throwable is logged and the method then returns null instead of the filter.
                camera.cameraConfig.applyEffect(applied).get()
                return filter
            } catch (e: Throwable) {
                Log.e("OneBrandShadeFinderPanel", "", e)
            }
            null
        } else {
            null
        }
    }

    /**
     * Returns the shade-menu adapter only when its first selected item carries paletteId.
     * Otherwise it falls back to paletteAdapter, even if that adapter holds no matching selection.
     */
    private fun findPaletteAdapter(paletteId: String): PaletteAdapter<*, *> {
        if (mShadeMenuPaletteAdapter.isValidPosition(mShadeMenuPaletteAdapter.firstSelectedPosition)) {
            val activatedItem = mShadeMenuPaletteAdapter.firstSelectedItem as PaletteAdapter.ActivatedItem
            if (activatedItem.getPalette().paletteId == paletteId) {
                return mShadeMenuPaletteAdapter
            }
        }

        return paletteAdapter
    }

    /**
     * True when either list has a valid first selected position. The shade menu is checked first,
     * but the result does not depend on the order.
     */
    override fun hasValidSelection(): Boolean {
        return if (mShadeMenuPaletteAdapter.isValidPosition(mShadeMenuPaletteAdapter.firstSelectedPosition)) {
            true
        } else {
            paletteAdapter.isValidPosition(paletteAdapter.firstSelectedPosition)
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(R.layout.panel_live_cam_onebrand_shade_finder, container, false)
        return view
    }

    /**
     * Each call replaces mShadeMenuPaletteAdapter with a new adapter, so palettes and click
     * listeners set on the previous instance do not carry over. loadRecommendedProducts later
     * gives the new instance its palettes, its recycler view and its listeners.
     */
    override fun initFromIntent() {
        super.initFromIntent()
        mShadeMenuRecyclerView = findChildView<View>(R.id.shadeMenuRecyclerView) as RecyclerView
        // adapter for the shade menu
        mShadeMenuPaletteAdapter = MultiBrandPaletteAdapter.ShadeFinderPaletteAdapter(activity)
    }

    /**
     * clearShadeLists runs before initFromIntent, so the shade-menu clear reaches the instance
     * that is then replaced. SkuUnit is bound to both adapters before the async load, and
     * onLoadFinish fires from that load's doFinally.
     */
    private fun setupItemActions(onLoadFinish: Runnable) {
        clearShadeLists()
        initFromIntent()

        val skuPanel: SkuPanel = skuController.panel
        mItemActionUnit = SkuUnit(skuPanel)
        mItemActionUnit.bindItem(paletteAdapter)
        mItemActionUnit.bindItem(mShadeMenuPaletteAdapter)
        loadRecommendedProducts(onLoadFinish)
    }

    private fun clearShadeLists() {
        primaryAdapter.setPalettes(listOf<SkuUnit2.Palette>())
        mShadeMenuPaletteAdapter.setPalettes(listOf<SkuUnit2.Palette>())
    }

    /**
     * Listeners are keyed by view-type ordinal. COLOR rows apply the clicked shade; the NONE row
     * selects itself and resets the panel. This is called from the merge step of
     * loadRecommendedProducts, so the listeners land on the adapter instance that is actually
     * shown.
     */
    override fun loadFilterAsync() {
        super.loadFilterAsync()
        mShadeMenuPaletteAdapter.setClickListener(MultiBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.COLOR.ordinal, object : SelectableAdapter.Trigger {
            override fun onTrigger(holder: SelectableAdapter.SelectableViewHolder?): Boolean {
                LiveBaseFragment.logTryoutShown()
                if (holder != null) {
                    applyShadeIndex(holder.adapterPosition)
                }
                return true
            }
        })

        mShadeMenuPaletteAdapter.setClickListener(MultiBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.NONE.ordinal, object : SelectableAdapter.Trigger {
            override fun onTrigger(holder: SelectableAdapter.SelectableViewHolder?): Boolean {
                LiveBaseFragment.logTryoutShown()
                if (holder != null) {
                    mShadeMenuPaletteAdapter.selectSingle(holder.adapterPosition)
                }
                resetPanel()
                return true
            }
        })
    }

    /**
     * After the base reset, position 0 is selected in both lists and the series image is hidden.
     */
    override fun resetPanel() {
        super.resetPanel()
        resetSelection()
        hideSkuImage()
    }

    /**
     * selectSingle is skipped when position 0 is already the first selection, so an unchanged list
     * is not reselected.
     */
    private fun resetSelection() {
        if (mShadeMenuPaletteAdapter.firstSelectedPosition != 0) {
            mShadeMenuPaletteAdapter.selectSingle(0)
        }
        if (primaryAdapter.firstSelectedPosition != 0) {
            primaryAdapter.selectSingle(0)
        }
    }

    private fun bindSkuSeriesImage() {
        mSkuSeriesImageView = findChildView<View>(R.id.skuSeriesImage) as ImageView
    }

    /**
     * The views keep their layout state unless the brand setting enables live-cam skin tone
     * detection. Then the swatch shows pantoneColor; the missing-extra value -1 is 0xFFFFFFFF,
     * which Android draws as opaque white.
     */
    private fun bindSkinToneViews() {
        mUserSkinToneContainer = findChildView(R.id.userSkinToneContainer)
        mWhiteLiner = findChildView(R.id.whiteLiner)
        mUserSkinToneView = findChildView(R.id.userSkinToneView)

        val brandSetting = ConsultationModeUnit.getBrandSetting()
        if (brandSetting.getLiveCamSetting().isEnableDetectSkinToneInLiveCam) {
            mUserSkinToneContainer.visibility = View.VISIBLE
            mWhiteLiner.visibility = View.VISIBLE
            mUserSkinToneView.setBackgroundColor(pantoneColor)
        }
    }

    /**
     * Pantone color passed in the activity's intent.
     * @return the color, or -1 if there is no such extra.
     */
    private val pantoneColor: Int
        get() {
            // Read from the intent on every access; unlike resolveHexColor, nothing is cached
            // here.
            return if (activity == null || activity!!.intent == null)
                -1
            else
                activity!!.intent.getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1)
        }

    /**
     * Caches and obtains the RGB value of [pantoneColor] in hex format.
     *
     * @return the hex RGB color value prefixed with `#`.
     */
    private fun resolveHexColor(): String {
        // Example: pantoneColor 0xFFC08060 masks to 0xC08060 and formats as "#c08060"; -1 gives
        // "#ffffff". The formatted string is never empty, so after the first call the cached value
        // is returned even if the intent changes.
        if (TextUtils.isEmpty(mHexColor)) {
            mHexColor = String.format("#%06x", pantoneColor and 0xffffff)
        }
        return mHexColor
    }

    /**
     * Both callbacks set categoryFlipper to the reported position and show item info, so selecting
     * or deselecting has the same effect here. The tab selector is made visible and the matched
     * tab is selected once at setup.
     */
    private fun setupCategoryTabs() {
        mCategoryFlipper = findChildView<View>(R.id.categoryFlipper) as ViewFlipper
        mShadeFinderTab = object : ShadeFinderTab(view) {
            override fun onTabSelected(view: View, position: Int, fromUser: Boolean) {
                mCategoryFlipper.displayedChild = position
                panelUnit.showItemInfo()
            }

            override fun onTabDeselected(view: View, position: Int, fromUser: Boolean) {
                mCategoryFlipper.displayedChild = position
                panelUnit.showItemInfo()
            }
        }
        mShadeFinderTab.bindClickListeners()
        mShadeFinderTab.setTabVisibility(View.VISIBLE)
        attachCamera(mShadeFinderTab.getMatchedColorTab())
    }

    private fun hideSkuImageAndReset() {
        panelUnit.hideItemInfo()
        hideSkuImage()
    }

    private fun attachCamera(tab: FeatureTabUnit.Tab) {
        mShadeFinderTab.selectTab(tab)
    }

    private fun setTabsVisible(visible: Boolean) {
        mShadeFinderTab.setTabVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Example: if merging left the shade menu with one item or none, as after a failed or empty
     * match, the panel selects the more-shades tab and hides the selector. Otherwise the selector
     * stays visible and the current tab is kept.
     */
    private fun updateTabVisibility() {
        if (mShadeMenuPaletteAdapter.itemCount <= 1) {
            // at most one shade item: focus on the more shades color tab and hide the tab selector
            attachCamera(mShadeFinderTab.getMoreShadesColorTab())
            setTabsVisible(false)
        } else {
            setTabsVisible(true)
        }
    }

    private fun syncSelectedShade() {
        // Sync displayed selection
        val palAdapter = (if (mShadeFinderTab.getSelectedTabIndex() == 0)
            mShadeMenuPaletteAdapter
        else
            paletteAdapter) ?: return
        // getPrimaryIndex looks in the same tab's adapter. A result of -1 clears the list's
        // selection instead of selecting anything.
        val index = getPrimaryIndex()
        if (index > -1) {
            palAdapter.selectSingle(index)
        } else {
            palAdapter.clearSelection()
        }
        // Scrolls the recycler view that belongs to the same tab as palAdapter.
        val rv = if (mShadeFinderTab.getSelectedTabIndex() == 0) mShadeMenuRecyclerView else recyclerView
        RecyclerViewScrollUtils.scrollToPosition(rv, index)
        // Synchronize the data source
        if (palAdapter.isValidPosition(palAdapter.firstSelectedPosition)) {
            val item = palAdapter.firstSelectedItem as PaletteAdapter.ActivatedItem
            skuController.palette = item.getPalette()
        }
    }

    /**
     * The image view becomes visible only in onResourceReady, so a failed load leaves its
     * visibility as it was. Both listener methods return false, which lets Glide still deliver the
     * result to the target as usual. The bitmap is scaled by 0.75 and decoded as ARGB_8888, and
     * nothing loads while the panel has no activity.
     */
    private fun loadProductImage() {
        Log.d("OneBrandShadeFinderPanel", "[showProductImage] activity: " + activity)
        if (activity != null) {
            val builder = Glide.with(PfCommon.getContext()).asBitmap()
            val metadata = skuController.selectedSku
            val mode = skuController.featureMode
            builder
                    .load(ShadeFinderUtils.getSkuSeriesImagePath(metadata, mode))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.e("OneBrandShadeFinderPanel", "onLoadFailed: ", e)
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d("OneBrandShadeFinderPanel", "onResourceReady")
                            mSkuSeriesImageView.visibility = View.VISIBLE
                            return false
                        }
                    })
                    .apply(RequestOptions()
                            .transform(ScaleTransformation(0.75))
                            .format(DecodeFormat.PREFER_ARGB_8888))
                    .into(mSkuSeriesImageView)
        }
    }

    private fun hideSkuImage() {
        mSkuSeriesImageView.visibility = View.GONE
    }

    /**
     * Get the position of the best match shade in the adapter of the selected tab.
     * @return the found position, or 1 if the found position is not positive and position 1 is valid.
     */
    override fun getPrimaryIndex(): Int {
        val adapter = if (mShadeFinderTab.getSelectedTabIndex() == 0)
            mShadeMenuPaletteAdapter
        else
            paletteAdapter

        // The best-match palette id comes from the category map that loadRecommendedProducts
        // fills; it is empty until a load has recorded one.
        val bestMatchIndicator = ShadeFinderUtils.findItemByCategory(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)
        var palettePosition = -1
        if (adapter != null) {
            // The best-match palette id is looked up first. The current skuController palette is the
            // fallback, used when no best match is recorded or the best match is not in this
            // adapter.
            if (!TextUtils.isEmpty(bestMatchIndicator)) {
                palettePosition = adapter.indexOfPalette(bestMatchIndicator)
                if (palettePosition == -1) {
                    palettePosition = adapter.positionOfPalette(skuController.palette)
                }
            } else {
                palettePosition = adapter.positionOfPalette(skuController.palette)
            }
        }

        // Example: a best match at 3 returns 3. A match at 0, or no match anywhere (-1), returns 1
        // when the adapter has a position 1; otherwise it returns the raw value.
        return if (palettePosition > 0 || !adapter.isValidPosition(1)) palettePosition else 1
    }

    /** Shows the palette's title over the camera preview (the camera's effect title). */
    private fun setPanelTitle(title: String) {
        (camera as? CameraCtrl)?.setEffectTitle(title)
    }

    /**
     * Mirrors applyShadeIndex for paletteAdapter. Clearing the shade menu leaves only this list
     * selected, so hasValidSelection and findPaletteAdapter then resolve to paletteAdapter. The
     * cast assumes index is a valid position, and skuController.palette is set before
     * initExclusiveActionButtons runs.
     */
    override fun setSelectedIndex(index: Int) {
        paletteAdapter.selectSingle(index)
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(recyclerView, index)

        // clear selection
        mShadeMenuPaletteAdapter.clearSelection()

        // show sku image
        val item = paletteAdapter.firstSelectedItem as PaletteAdapter.ActivatedItem
        val palette = item.getPalette()
        onSeriesSelected(palette)
        setPanelTitle(palette.title)
        loadProductImage()

        // apply filter
        skuController.palette = palette
        initExclusiveActionButtons()
    }

    /**
     * Handles a COLOR click in the shade menu. It clears primaryAdapter's selection, loads the
     * series image and title for the clicked palette, and makes it skuController.palette before
     * initExclusiveActionButtons.
     */
    private fun applyShadeIndex(index: Int) {
        mShadeMenuPaletteAdapter.selectSingle(index)
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(mShadeMenuRecyclerView, index)

        // clear selection
        primaryAdapter.clearSelection()

        // show sku image
        val item = mShadeMenuPaletteAdapter.firstSelectedItem as PaletteAdapter.ActivatedItem
        val palette = item.getPalette()
        onSeriesSelected(palette)
        setPanelTitle(palette.title)
        loadProductImage()

        // apply filter
        skuController.palette = palette
        initExclusiveActionButtons()
    }

    /**
     * Loads the recommended shades, moves them into the shade menu and then runs [onSuccess].
     */
    private fun loadRecommendedProducts(onSuccess: Runnable) {
        // current product palettes
        val defaultPalettes = skuController.getDefaultPalettes()

        val matchedPalettes: MutableList<SkuUnit2.Palette> = ArrayList()

        // collect sku's color descriptors
        val colorDescriptors = defaultPalettes.map { p -> p.getColorDescriptor() }
        // clear the generated category data before generate a new list
        ShadeFinderUtils.clearItemCategories()
        val detectedPantoneColor = pantoneColor
        val metadata = skuController.selectedSku
        // The subscription is registered with addDisposable, and fetchRecommendedProducts delivers
        // its result on the main thread, where both consumers and the merge run.
        addDisposable(fetchRecommendedProducts(detectedPantoneColor, metadata, colorDescriptors)
                .doFinally(Action {
                    // merging
                    defaultPalettes.removeAll(matchedPalettes)
                    mShadeMenuPaletteAdapter.setPalettes(matchedPalettes)
                    paletteAdapter.setPalettes(defaultPalettes)
                    mShadeMenuRecyclerView.adapter = mShadeMenuPaletteAdapter
                    recyclerView.adapter = paletteAdapter
                    // loadFilterAsync attaches click listeners to the current shade-menu adapter.
                    // onSuccess runs last, after both recycler views hold their filled adapters.
                    loadFilterAsync()
                    onSuccess.run()
                })
                .subscribe(Consumer<List<ShadeFinderProduct>> { products ->
                    Log.d("OneBrandShadeFinderPanel", "[getRecommendedProducts] onSuccess. products#size()=" + products.size)
                    // An empty product list is still reported, as a no-match event with count 0.
                    val operation: YMKShadeFinderMatchedEvent.Operation = if (!CollectionUtils.isEmpty(products)) {
                        YMKShadeFinderMatchedEvent.Operation.MATCHED_SHOW
                    } else {
                        YMKShadeFinderMatchedEvent.Operation.NO_MATCHED_SHOW
                    }
                    val builder: YMKShadeFinderMatchedEvent.ShadeFinderMatchedBuilder = YMKShadeFinderMatchedEvent.ShadeFinderMatchedBuilder(operation)
                    builder.setMatchedCount(products.size)
                    // The skin tone goes into the event as the cached hex string from
                    // resolveHexColor.
                    builder.setSkintoneColorCode(resolveHexColor())

                    for (item in products) {
                        // [ CLFlurry Event Count ]
                        YMKShadeFinderMatchedEvent.bindCategoryGuid(builder, item.type, item.getPaletteGuid())
                        ShadeFinderUtils.addItemCategory(item.getPaletteGuid(), item.type)
                        // Each product maps to the first default palette with the same item guid,
                        // and duplicates are skipped so a palette appears once. A product with no
                        // matching palette is counted in the event but never shown.
                        defaultPalettes.firstOrNull { holder -> holder.getSkuItem().itemGuid == item.getPaletteGuid() }?.let { palette ->
                            if (!matchedPalettes.contains(palette)) {
                                matchedPalettes.add(palette)
                            }
                        }
                    }

                    // Only the first product's sku guid is registered, together with the whole
                    // category map built in the loop above.
                    val skuName = if (CollectionUtils.isEmpty(products)) "" else products[0].getSkuGuid()
                    if (!TextUtils.isEmpty(skuName)) {
                        ShadeFinderUtils.registerSku(skuName, ShadeFinderUtils.getItemCategoryMap())
                    }
                    // The event is sent only on success; the error path logs and sends nothing.
                    builder.send()
                }, Consumer<Throwable> { th ->
                    Log.e("OneBrandShadeFinderPanel", "[getRecommendedProducts] failed.", th)
                }))
    }

    /**
     * Finds the sku items that best match the detected pantone color.
     * @return the best match and its neighbouring items.
     */
    private fun fetchRecommendedProducts(detectedPantoneColor: Int, selectedSku: SkuMetadata, colorDescriptors: List<YMKPrimitiveData.ColorDescriptor>): Single<List<ShadeFinderProduct>> {
        Log.d("OneBrandShadeFinderPanel",
                "[getRecommendedProducts] start, detectedPantoneColor: " + detectedPantoneColor)
        // Nothing runs until subscription. Flattening runs on the io scheduler, sorting by the
        // detected color and picking neighbors run on the computation scheduler, and the result
        // arrives on the main thread.
        return Single.fromCallable(Callable {
            ShadeFinderUtils.flattenSkuItems(selectedSku, colorDescriptors)
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(Function<List<PaletteData>, List<PaletteData>> { candidates ->
                    ShadeFinderUtils.sortPaletteDatas(detectedPantoneColor, candidates)
                })
                .map(Function<List<PaletteData>, List<ShadeFinderProduct>> { items -> ShadeFinderUtils.getBestMatchAndNeighbors(items) })
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Wraps two fixed tabs. The matched tab forwards to onTabSelected and the more-shades tab
     * forwards to onTabDeselected, so each abstract callback belongs to exactly one tab.
     */
    private abstract class ShadeFinderTab(view: View?) : FeatureTabUnit(view) {
        /**
         * The !! throws during construction if view is null or has no R.id.selectedTab.
         * setTabVisibility shows or hides only this view.
         */
        private val selectedTabView: View = (view?.findViewById(R.id.selectedTab) as View?)!!
        private val mMatchedColorTab: MatchedColorTab = object : MatchedColorTab() {
            override fun onTabSelected(view: View, position: Int, fromUser: Boolean) {
                this@ShadeFinderTab.onTabSelected(view, position, fromUser)
            }
        }

        private val mMoreShadesColorTab: MoreShadesColorTab = object : MoreShadesColorTab() {
            override fun onTabSelected(view: View, position: Int, fromUser: Boolean) {
                this@ShadeFinderTab.onTabDeselected(view, position, fromUser)
            }
        }

        /**
         * Matched tab first, more-shades tab second.
         */
        private val tabs: List<FeatureTabUnit.Tab> = listOf(mMatchedColorTab, mMoreShadesColorTab)

        /**
         * Tabs
         */
        fun getMatchedColorTab(): MatchedColorTab {
            return mMatchedColorTab
        }

        fun getMoreShadesColorTab(): MoreShadesColorTab {
            return mMoreShadesColorTab
        }

        override fun getTabs(): List<FeatureTabUnit.Tab> {
            return tabs
        }

        fun setTabVisibility(visibility: Int) {
            selectedTabView.visibility = visibility
        }

        abstract fun onTabSelected(view: View, position: Int, fromUser: Boolean)
        abstract fun onTabDeselected(view: View, position: Int, fromUser: Boolean)

        /**
         * cleanup returns this tab's localized label from the string resources.
         */
        internal abstract class MatchedColorTab : FeatureTabUnit.Tab(R.id.room_tab_matched_color) {
            override fun cleanup(): String {
                return ResourceUtils.getString(R.string.shade_finder_color_tab_matched)
            }
        }

        /**
         * cleanup returns the more-shades label from the string resources.
         */
        internal abstract class MoreShadesColorTab : FeatureTabUnit.Tab(R.id.room_tab_more_shades_color) {
            override fun cleanup(): String {
                return ResourceUtils.getString(R.string.shade_finder_color_tab_discover_more_shades)
            }
        }
    }

    private lateinit var mSkuSeriesImageView: ImageView
    private lateinit var mUserSkinToneContainer: View
    private lateinit var mWhiteLiner: View
    private lateinit var mUserSkinToneView: View
    private lateinit var mCategoryFlipper: ViewFlipper
    private lateinit var mShadeFinderTab: ShadeFinderTab
    private lateinit var mShadeMenuRecyclerView: RecyclerView
    /**
     * Replaced by every initFromIntent call, so listeners and palettes must be set after the
     * latest call.
     */
    private lateinit var mShadeMenuPaletteAdapter: PaletteAdapter<*, *>
    private lateinit var mItemActionUnit: SkuUnit
    /**
     * Empty means resolveHexColor has not yet computed the hex value.
     */
    private var mHexColor: String = ""

    companion object

}
