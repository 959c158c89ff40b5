/*
 * Shows a list of product details (brand, product name and item code) for a set of palette ids in
 * one beauty mode. The unit attaches an adapter that turns each id into a PaletteItem whose info
 * starts as the shared empty sentinel. Binding such a row hides it and looks the details up from
 * the SKU managers and the local database on an IO thread. The result is stored on the item, and
 * the list is asked to rebind that position. The second bind finds real info and fills the three
 * text views, hiding any whose text is empty.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pf.common.rx.RxConsumers
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import java.util.concurrent.Callable
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter

class MultiProductItemInfoUnit(activity: Activity, beautyMode: BeautyMode, view: View?, paletteIds: List<String>, showBrand: Boolean) {

    /**
     * The view passed in must not be null or construction throws; a missing recycler id only makes
     * show and hide do nothing.
     */
    private val recyclerView: RecyclerView? = view!!.findViewById(R.id.productItemsInfo)

    init {
        this.recyclerView?.adapter = MultiProductItemInfoAdapter(activity, beautyMode, paletteIds, showBrand)
    }

    fun show() {
        recyclerView?.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the list's space in the layout, unlike GONE.
     */
    fun hide() {
        recyclerView?.visibility = View.INVISIBLE
    }

    /**
     * ProductInfo has no equals override, so comparisons are by identity. Only the shared empty
     * instance means not loaded yet, while a built info whose strings are all blank still counts
     * as loaded.
     */
    class ProductInfo(private val metadata: SkuMetadata, val itemName: String, val productName: String, val brandName: String, private val featureType: String) {

        companion object {
            val empty = ProductInfo(SkuManager2.DEFAULT_SKU, "", "", "", "")
        }
    }


    class MultiProductItemInfoAdapter(activity: Activity, private val beautyMode: BeautyMode, paletteIds: Collection<String>, private val showBrand: Boolean)
        : BaseRecyclerAdapter<MultiProductItemInfoAdapter.PaletteItem, MultiProductItemInfoAdapter.ViewHolder>(activity, listOf(*ViewType.values())) {

        init {
            loadPaletteIds(paletteIds)
        }

        /**
         * Makes one item per id in the given order, duplicates included; an empty collection
         * passes an empty list to replaceItems.
         */
        private fun loadPaletteIds(paletteIds: Collection<String>) {

            val itemList = mutableListOf<PaletteItem>()

            if (!CollectionUtils.isEmpty(paletteIds)) {
                for (paletteId in paletteIds) {
                    itemList.add(PaletteItem(paletteId, beautyMode))
                }
            }

            replaceItems(itemList)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = getItem(position)
            bindItem(holder, item, position)
        }

        /**
         * While the info is still the empty sentinel, the adapter's activity must be a
         * BaseFragmentActivity or the cast throws. The row is made INVISIBLE rather than GONE
         * during loading, so its height is kept.
         */
        fun bindItem(holder: ViewHolder, item: PaletteItem, position: Int) {
            val productInfo = item.productInfo
            if (productInfo == ProductInfo.empty) {
                val baseFragmentActivity = activity as BaseFragmentActivity
                // The session stays open for the whole lookup and is closed in doFinally, whether
                // the lookup succeeds, fails or is disposed.
                val session = baseFragmentActivity.openDefaultSession()
                holder.itemView.visibility = View.INVISIBLE
                // Product info is looked up in the background, then the row is refreshed
                io.reactivex.Single.fromCallable(Callable { buildProductInfo(item.beautyMode, item.paletteId) })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(io.reactivex.functions.Action { session.close() })
                        .subscribe(RxConsumers.of(io.reactivex.functions.Consumer<ProductInfo> { newProductInfo ->
                            item.productInfo = newProductInfo
                            // Rebinding this position runs bindItem again with the loaded info,
                            // which makes the row visible and fills it; the position used is the
                            // one captured when the lookup started.
                            notifyItemChanged(position)
                        }))
            } else {
                holder.itemView.visibility = View.VISIBLE
                bindProductInfo(holder, productInfo)
            }
        }

        /**
         * Each text view is shown only when its value is non-empty, and the brand also needs
         * showBrand; empty values use GONE so the remaining lines close up.
         */
        private fun bindProductInfo(holder: ViewHolder, productInfo: ProductInfo) {
            if (showBrand && !TextUtils.isEmpty(productInfo.brandName)) {
                holder.brandView.text = productInfo.brandName
                holder.brandView.visibility = View.VISIBLE

            } else {
                holder.brandView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(productInfo.productName)) {
                holder.nameView.text = productInfo.productName
                holder.nameView.visibility = View.VISIBLE
            } else {
                holder.nameView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(productInfo.itemName)) {
                holder.itemNameView.text = productInfo.itemName
                holder.itemNameView.visibility = View.VISIBLE
            } else {
                holder.itemNameView.visibility = View.GONE
            }
        }

        /**
         * Every row uses the single PRODUCT_ITEM type.
         */
        override fun getItemViewType(position: Int): Int {
            return ViewType.PRODUCT_ITEM.ordinal
        }

        enum class ViewType : SelectableAdapter.ViewHolderFactory<ViewHolder> {
            PRODUCT_ITEM {
                override fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): ViewHolder {
                    return inflateHolder(layoutInflater, parent)
                }

                private fun inflateHolder(layoutInflater: LayoutInflater, parent: ViewGroup): ViewHolder {
                    // Inflates with attachToRoot false, leaving the RecyclerView to attach the row
                    // itself.
                    val root = LayoutInflater.from(parent.context).inflate(R.layout.unit_multi_product_item_info, parent, false)
                    return ViewHolder(root)
                }
            }
        }


        class PaletteItem(val paletteId: String, val beautyMode: BeautyMode) : BaseRecyclerAdapter.ListItem {
            /**
             * Starts as the shared empty sentinel and is replaced on the main thread once the
             * background lookup finishes.
             */
            var productInfo = ProductInfo.empty
        }


        class ViewHolder(view: View) : SelectableAdapter.SelectableViewHolder(view, false) {

            val brandView: TextView = view.findViewById(R.id.productBrandName)!!

            val nameView: TextView = view.findViewById(R.id.productName)!!

            val itemNameView: TextView = view.findViewById(R.id.productItemName)!!

        }

    }

    companion object {

        /**
         * Runs on the IO thread. When the SKU guid is empty or "Perfect", or the palette id is
         * empty, every string stays blank, and the row is shown with all text views hidden.
         * Otherwise the item name is the palette title, falling back to resolveSkuCode when that
         * title is empty. For example, a lipstick with no title uses its palette's color number.
         */
        private fun buildProductInfo(beautyMode: BeautyMode, paletteId: String): ProductInfo {
            val metadata = SkuManager.getInstance().findMetadataByName(beautyMode.featureType.toString(), paletteId, SkuUnit2.getSkuWhiteList())
            val skuGuid = metadata.skuGuid

            var itemName = ""
            var productName = ""
            var brandName = ""
            var featureType = ""

            if ("Perfect" != skuGuid && !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(paletteId)) {
                featureType = beautyMode.featureType.toString()
                val paletteCode = SkuManager2.getInstance().getPaletteTitle(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
                val itemCode = if (TextUtils.isEmpty(paletteCode)) resolveSkuCode(beautyMode, skuGuid, paletteId) else paletteCode
                itemName = itemCode
                productName = getDisplayName(metadata)
                brandName = metadata.displayVendor
            }

            return ProductInfo(metadata, itemName, productName, brandName, featureType)
        }

        private fun resolveSkuCode(beautyMode: BeautyMode, skuGuid: String, paletteId: String): String {
            // Color-type modes read the color number from the palette table, accessory modes read
            // the pattern's localized name, and all others use the SKU primary name. FACE_CONTOUR,
            // EYE_SHADOW and EYE_CONTACT give the same result as the default branch.
            return when (beautyMode) {
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> getColorNumber(paletteId)
                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> getLocalizedName(paletteId)
                BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW, BeautyMode.EYE_CONTACT -> SkuManager2.getInstance().getPrimaryName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
                else -> SkuManager2.getInstance().getPrimaryName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
            }
        }

        private fun getDisplayName(metadata: SkuMetadata): String {
            val longName = metadata.skuLongName
            // Prefers the long SKU name and falls back to the short name when the long one is
            // empty.
            return if (TextUtils.isEmpty(longName)) metadata.skuName else longName
        }

        private fun getColorNumber(paletteId: String): String {
            val paletteInfo = PaletteInfoDao.getById(YmkDatabase.getReadableDb(), paletteId)
            // An unknown palette id gives an empty color number, so the item name line is hidden.
            return if (paletteInfo == null) "" else paletteInfo.colorNumber
        }

        private fun getLocalizedName(patternId: String): String {
            val xmlTemplate = PatternInfoDao.getById(YmkDatabase.getReadableDb(), patternId)
            // The pattern's name is wrapped in a LegacyXmlTemplate to read its locale text; an
            // unknown id gives an empty string.
            return if (null != xmlTemplate) {
                val legacyXmlTemplate = PanelDataCenter.LegacyXmlTemplate(xmlTemplate.name)
                legacyXmlTemplate.localeText
            } else ""
        }

    }
}
