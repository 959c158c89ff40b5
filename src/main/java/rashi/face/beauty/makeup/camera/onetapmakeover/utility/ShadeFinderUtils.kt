/*
 * Matches the shades of skin-toner skus against a colour through a native engine, and records
 * which palette items are the best match or a cooler, lighter, darker or warmer neighbour.
 * fetchShadeItemsForSkus loads the skus on the io scheduler and runs each one through
 * flattenSkuItems, sortPaletteDatas and getBestMatchAndNeighbors. Skus that get a best match are
 * stored in skuItemCategories and whitelisted. itemCategories is filled separately through
 * addItemCategory and read by getItemCategories, getItemLabel and findItemByCategory. Both maps
 * are plain mutable maps in the companion object without locking; only the engine calls
 * synchronize, on the shared Venus instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility

import android.text.TextUtils
import com.torletro.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.PfCommon
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import com.pf.ymk.shade.NeighborShadeResult
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.Callable
import kotlin.Pair
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder.PaletteData
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder.ShadeFinderProduct
import rashi.face.beauty.makeup.camera.onetapmakeover.core.VenusModelLoader
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuFilterSetting
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit

/**
 * [ShadeFinder data structure]
 *
 * [Definition]:
 * - itemCategories:    [skuItemGuid]          = [shadeCategory1, shadeCategory2, ...]
 * - skuItemCategories: [skuGuid][skuItemGuid] = [shadeCategory1, shadeCategory2, ...]
 *
 * - [skuGuid] represent sku_guid.
 * - [shadeCategory] represent ShadeFinderCategory.
 */
class ShadeFinderUtils {
    /**
     * Each category carries a display string resource and an event name; NONE has resource 0 and
     * an empty name, and the lookups below return it when nothing is stored.
     */
    enum class ShadeFinderCategory(val stringRes: Int, val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        NONE(0, ""),
    }

    companion object {

        /**
         * Keyed by item guid; the lists are mutable so addItemCategory can append in place. Only
         * clearItemCategories and resetAll empty it; a new fetch does not.
         */
        private val itemCategories = mutableMapOf<String, MutableList<ShadeFinderCategory>>()
        /**
         * Keyed by sku guid, holding the item-to-categories map exactly as passed to registerSku.
         * SkuListLoader empties it at the start of every fetch.
         */
        private val skuItemCategories = mutableMapOf<String, Map<String, List<ShadeFinderCategory>>>()

        /**
         * The first registration for a sku guid wins; later calls with the same guid are ignored
         * until the map is cleared.
         */
        fun registerSku(skuGuid: String, shadeFinderMap: Map<String, List<ShadeFinderCategory>>) {
            if (!skuItemCategories.containsKey(skuGuid)) {
                skuItemCategories[skuGuid] = shadeFinderMap
            }
        }

        /**
         * Returns a copy of the stored list, so callers cannot change the registry through it.
         * Never returns an empty list: an unknown sku, empty map, unknown item or empty list all
         * give an immutable single-element list holding NONE.
         */
        @JvmStatic
        fun getItemCategoriesForSku(skuGuid: String, skuItemGuid: String): List<ShadeFinderCategory> {
            if (skuItemCategories.containsKey(skuGuid)) {
                val map = skuItemCategories[skuGuid]
                if (!CollectionUtils.isEmpty(map)) {
                    if (map!!.containsKey(skuItemGuid)) {
                        val list = map[skuItemGuid]
                        return if (!CollectionUtils.isEmpty(list)) {
                            list!!.toList()
                        } else {
                            Collections.singletonList(ShadeFinderCategory.NONE)
                        }
                    }
                }
            }
            return Collections.singletonList(ShadeFinderCategory.NONE)
        }

        /**
         * Looks only at the per-sku registry; entries in itemCategories do not count.
         */
        @JvmStatic
        fun isShadeDataPresent(): Boolean = !CollectionUtils.isEmpty(skuItemCategories)

        /**
         * Same fallback as getItemCategoriesForSku but over itemCategories: a copy when a
         * non-empty list exists, otherwise a single NONE.
         */
        @JvmStatic
        fun getItemCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            if (itemCategories.containsKey(skuItemGuid)) {
                val list = itemCategories[skuItemGuid]
                return if (!CollectionUtils.isEmpty(list)) {
                    list?.toList()!!
                } else {
                    Collections.singletonList(ShadeFinderCategory.NONE)
                }
            }
            return Collections.singletonList(ShadeFinderCategory.NONE)
        }

        /**
         * Hands out the live map rather than a copy, so later additions and clears show through
         * it.
         */
        fun getItemCategoryMap(): Map<String, List<ShadeFinderCategory>> {
            return itemCategories;
        }

        /**
         * Duplicates are kept, so adding DARKER twice gives [DARKER, DARKER]; an existing but
         * empty list is replaced by a new one-element list.
         */
        fun addItemCategory(skuItemGuid: String, shadeCategory: ShadeFinderCategory) {
            val list = itemCategories[skuItemGuid]
            if (CollectionUtils.isEmpty(list)) {
                itemCategories[skuItemGuid] = mutableListOf(shadeCategory)
            } else {
                list?.let { categoryList ->
                    // Modifying the list also modifies itemCategories
                    categoryList.add(shadeCategory)
                }
            }
        }

        /**
         * Pairs are tested in a fixed order, so [WARMER, DARKER, COOLER] yields the darker-cooler
         * label because that check comes first. Without a matching pair, the first stored
         * category's string is used. Unknown items and empty lists give "".
         */
        @JvmStatic
        fun getItemLabel(skuItemGuid: String): String {
            if (itemCategories.containsKey(skuItemGuid)) {
                val list = itemCategories[skuItemGuid]
                if (!CollectionUtils.isEmpty(list)) {
                    return if (list!!.containsAll(listOf(ShadeFinderCategory.DARKER, ShadeFinderCategory.COOLER))) {
                        PfCommon.getContext().getString(R.string.shade_finder_category_darker_cooler)
                    } else if (list!!.containsAll(listOf(ShadeFinderCategory.DARKER, ShadeFinderCategory.WARMER))) {
                        PfCommon.getContext().getString(R.string.shade_finder_category_darker_warmer)
                    } else if (list!!.containsAll(listOf(ShadeFinderCategory.LIGHTER, ShadeFinderCategory.COOLER))) {
                        PfCommon.getContext().getString(R.string.shade_finder_category_lighter_cooler)
                    } else if (list!!.containsAll(listOf(ShadeFinderCategory.LIGHTER, ShadeFinderCategory.WARMER))) {
                        PfCommon.getContext().getString(R.string.shade_finder_category_lighter_warmer)
                    } else {
                        // Only first item.
                        PfCommon.getContext().getString(list!![0].stringRes)
                    }
                }
            }
            return ""
        }

        /**
         * Leaves skuItemCategories and the camera mode alone; resetAll clears all three.
         */
        fun clearItemCategories() {
            itemCategories.clear()
        }

        /**
         * mutableMapOf keeps insertion order, so this returns the earliest-added item holding the
         * category, or "" when none does.
         */
        fun findItemByCategory(shadeCategory: ShadeFinderCategory): String {
            for ((key, value) in itemCategories) {
                if (value.contains(shadeCategory)) {
                    return key
                }
            }
            return ""
        }

        /**
         * Perfect skus use the template image for the feature mode; all other skus get their image
         * URL from SkuManager, with the sku's whitelist state passed along.
         */
        fun getSkuSeriesImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String {
            Log.d("ShadeFinderUtils", "[getSkuSeriesImagePath] sku: $sku")
            return if (SkuManager2.isPerfect(sku)) {
                SkuTemplateUtils.getPerfectRoomImage(mode)
            } else SkuManager.getInstance().getSkuImageUrl(sku.skuGuid, SkuUnit2.isWhiteListed(sku.skuGuid))
        }

        /**
         * Also puts the consultation camera back into its default mode.
         */
        @JvmStatic
        fun resetAll() {
            clearItemCategories()
            skuItemCategories.clear()
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        private const val TAG = "ShadeFinderUtils"

        /**
         * Produces one entry per colour, recording the colour's position within its palette, all
         * tied to DEFAULT_SKU. For example, palettes with 3, 0 and 2 colours give 5 entries, and
         * the empty palette is skipped.
         */
        fun flattenPalettes(palettes: List<YMKPrimitiveData.ColorDescriptor>): List<PaletteData> {
            Log.d(TAG, "[flattenPalettes] Flatten all palettes. palettes#size()=" + palettes.size)
            return ArrayList<PaletteData>().apply {
                palettes.forEach nextPalette@{ palette ->
                    val colors = PanelDataCenter.getColors<YMKPrimitiveData.Color>(palette)
                    if (CollectionUtils.isEmpty(colors)) {
                        Log.d(TAG, "[flattenPalettes] Skip palette=\"" + palette.guid + "\" since it has no color.")
                        return@nextPalette
                    }
                    colors.forEachIndexed { index, color ->
                        add(PaletteData(SkuManager2.DEFAULT_SKU, palette, index, color.color))
                    }
                }
                Log.d(TAG, "[flattenPalettes] All palettes are flattened. palettes#size()=$size")
            }
        }

        /** Each shade's distance from the colour (RGB, Euclidean), nearest first. */
        fun calculateDistances(color: Int, paletteDatas: List<PaletteData>): List<PaletteData> {
            // Writes the distance into each PaletteData in place, overwriting any earlier value.
            // Bits 16–23, 8–15 and 0–7 are red, green and blue, and alpha is ignored; 0xFF0000
            // against 0x00FF00 gives dr=255, dg=-255, db=0, distance ≈ 360.6. The returned list is
            // a new sorted list, and the input keeps its order.
            paletteDatas.forEach { paletteData ->
                val dr = ((color shr 16) and 0xFF) - ((paletteData.color shr 16) and 0xFF)
                val dg = ((color shr 8) and 0xFF) - ((paletteData.color shr 8) and 0xFF)
                val db = (color and 0xFF) - (paletteData.color and 0xFF)
                paletteData.distance = Math.sqrt((dr * dr + dg * dg + db * db).toDouble()).toFloat()
            }
            return paletteDatas.sortedBy { it.distance }
        }

        /**
         * Keeps only palettes whose guid has a shadeToneMapping entry that parses as a base-16
         * Int, each with item index 0. Anything else is dropped silently, including eight-digit
         * values above 7FFFFFFF, which overflow Int and parse to null.
         */
        fun flattenSkuItems(skuMetadata: SkuMetadata, palettes: List<YMKPrimitiveData.ColorDescriptor>): List<PaletteData> {
            Log.d(TAG, "[flattenSkuItems] Flatten all palettes. palettes#size()=" + palettes.size)
            return ArrayList<PaletteData>().apply {
                palettes.forEach nextPalette@{ palette ->
                    val hex = skuMetadata.shadeToneMapping[palette.guid] ?: return@nextPalette
                    val rgb = hex.toIntOrNull(16) ?: return@nextPalette
                    add(PaletteData(skuMetadata, palette, 0, rgb))
                }
            }
        }

        /**
         * index is passed through to the engine unchanged. An empty input returns an empty list
         * without touching the engine.
         */
        fun sortPaletteDatas(index: Int, paletteDatas: List<PaletteData>): List<PaletteData> {
            if (paletteDatas.isEmpty()) {
                Log.d(TAG, "[sortPaletteDatas] paletteDatas is empty")
                return emptyList()
            }

            Log.d(TAG, "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=" + paletteDatas.size)
            // Colours are laid out in the same order as paletteDatas, so each position in the
            // engine's colour array lines up with the PaletteData array passed alongside it.
            val colors = IntArray(paletteDatas.size)
            paletteDatas.forEachIndexed { index, paletteData -> colors[index] = paletteData.color }

            Log.d(TAG, "[sortPaletteDatas] Get matching results.")
            matchPalettes(index, colors, paletteDatas.toTypedArray())

            Log.d(TAG, "[sortPaletteDatas] paletteDatas=$paletteDatas")

            Log.d(TAG, "[sortPaletteDatas] Sort data by order.")
            // Sorts after the engine call has been given these same objects. sortedWith is stable,
            // so entries with equal order keep their input order.
            val sortedPaletteDatas = paletteDatas.sortedWith(PaletteIndexComparator()).also { sortedPaletteDatas ->
                Log.d(TAG, "[sortPaletteDatas] sortedPaletteDatas=$sortedPaletteDatas")
            }

            return sortedPaletteDatas.also { Log.d(TAG, "[sortPaletteDatas] Return result.") }
        }

        /**
         * Setting the mode and running the match inside one lock stops other callers that lock the
         * same instance from switching the mode in between. A false result throws, and inside
         * fetchShadeItemsForSkus the Single then ends with that error.
         */
        private fun matchPalettes(index: Int, colors: IntArray, paletteDatas: Array<PaletteData>) {
            val venus = VenusModelLoader.getVenus()
            synchronized(venus) {
                venus.setMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                if (!venus.getShadeFinderMatchingResult(index, colors, paletteDatas)) {
                    Log.e(TAG, "Get shade finder matching result failed.")
                    throw RuntimeException("Can't get shade finder matching result.")
                }
            }
        }

        /**
         * Builds up to five products, always in the order cooler, lighter, best match, darker,
         * warmer. The best match is simply the first entry and is judged by the distance it
         * already carries, so the input must be ranked best-first, as sortPaletteDatas returns it.
         * Neighbours get their distance overwritten with the engine's delta E.
         */
        fun getBestMatchAndNeighbors(paletteDatas: List<PaletteData>): List<ShadeFinderProduct> {
            if (paletteDatas.isEmpty()) {
                Log.d(TAG, "[getBestMatchAndNeighbors] skuDatas is empty")
                return emptyList()
            }

            Log.d(TAG, "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=" + paletteDatas.size)
            val colors = IntArray(paletteDatas.size)
            paletteDatas.forEachIndexed { index, shadeTempDatas -> colors[index] = shadeTempDatas.color }

            Log.d(TAG, "[getBestMatchAndNeighbors] Get neighbor shade result.")
            // The engine is asked about neighbours of position 0, the same entry used as the best
            // match below.
            val result = queryNeighborShades(colors, 0).also { result ->
                Log.d(TAG, "[getBestMatchAndNeighbors] result=$result")
            }

            return mutableListOf<ShadeFinderProduct>().apply {
                // Cooler item
                if (result.cooler_item_index >= 0 && result.cooler_item_delta_e <= 3) {
                    val cooler = paletteDatas[result.cooler_item_index]
                    cooler.distance = result.cooler_item_delta_e
                    add(ShadeFinderProduct(cooler.skuMetadata, cooler.palette, ShadeFinderCategory.COOLER))
                }

                // Lighter item
                if (result.lighter_item_index >= 0 && result.lighter_item_delta_e <= 3) {
                    val lighter = paletteDatas[result.lighter_item_index]
                    lighter.distance = result.lighter_item_delta_e
                    add(ShadeFinderProduct(lighter.skuMetadata, lighter.palette, ShadeFinderCategory.LIGHTER))
                }

                // Best match item
                val bestMatch = paletteDatas[0]
                if (bestMatch.distance <= 3f) {
                    add(ShadeFinderProduct(bestMatch.skuMetadata, bestMatch.palette, ShadeFinderCategory.BEST_MATCH))
                }

                // Darker item
                if (result.darker_item_index >= 0 && result.darker_item_delta_e <= 3) {
                    val darker = paletteDatas[result.darker_item_index]
                    darker.distance = result.darker_item_delta_e
                    add(ShadeFinderProduct(darker.skuMetadata, darker.palette, ShadeFinderCategory.DARKER))
                }

                // Warmer item
                if (result.warmer_item_index >= 0 && result.warmer_item_delta_e <= 3) {
                    val warmer = paletteDatas[result.warmer_item_index]
                    warmer.distance = result.warmer_item_delta_e
                    add(ShadeFinderProduct(warmer.skuMetadata, warmer.palette, ShadeFinderCategory.WARMER))
                }
            }.also { products ->
                Log.d(TAG, "[getBestMatchAndNeighbors] Return result. products=$products")
            }
        }

        /**
         * The engine fills the new result object in place while the lock is held; if it reports
         * failure, this throws instead of returning a partly filled result.
         */
        private fun queryNeighborShades(colors: IntArray, index: Int): NeighborShadeResult {
            val venus = VenusModelLoader.getVenus()
            synchronized(venus) {
                return NeighborShadeResult().also { result ->
                    if (!venus.getShadeFinderNeighborShadeResult(colors, index, result)) {
                        Log.e(TAG, "Get shade finder neighbor shade result failed.")
                        throw RuntimeException("Can't get shade finder neighbor shade result.")
                    }
                }
            }
        }

        // Emits the guid of the first sku with a best match and the item guid of that best match.
        fun fetchShadeItemsForSkus(index: Int): Single<Pair<String, String>> {
            // subscribeOn covers the whole chain, so both the sku loading and the per-sku engine
            // work in the mapper run on the io scheduler. Both strings are empty when no sku
            // yields a best match.
            return Single.fromCallable(SkuListLoader).map(ShadeMatchMapper(index)).subscribeOn(Schedulers.io())
        }

        /**
         * Returns the first key, in map iteration order, whose list holds BEST_MATCH, or "" when
         * none does.
         */
        private fun findBestMatchGuid(map: Map<String, List<ShadeFinderCategory>>): String {
            // Best match
            for ((key, value) in map) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    return key
                }
            }
            return ""
        }

        /**
         * Collects the matching entries only to test whether any exist; the result is true exactly
         * when some list contains BEST_MATCH.
         */
        private fun hasBestMatch(map: Map<String, List<ShadeFinderCategory>>): Boolean {
            val bestMatchList = mutableMapOf<String, List<ShadeFinderCategory>>()
            for ((key, value) in map) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    bestMatchList[key] = value
                }
            }
            return !CollectionUtils.isEmpty(bestMatchList)
        }

        /**
         * Runs on subscription. It drops the previous sku registrations and whitelist before
         * loading, so each fetch replaces the earlier results instead of adding to them.
         */
        private object SkuListLoader : Callable<List<SkuMetadata>> {
            override fun call(): List<SkuMetadata> {
                skuItemCategories.clear()
                SkuUnit2.clearSkuWhiteList()
                return SkuManager.getInstance()
                        .getSkusWithFilter(SkuFilterSetting.Builder()
                                .setType(BeautyMode.SKIN_TONER.featureType.toString())
                                .setSkuSupportedModes(SupportedMode.DEFAULT_MODES)
                                .setIncludeNonDeletedSkus(SkuUnit2.isNeedShowNonDeletedSku())
                                .build())
            }
        }

        /**
         * index is the engine position handed to sortPaletteDatas for every sku in the list.
         */
        private class ShadeMatchMapper(private val index: Int) : Function<List<SkuMetadata>, Pair<String, String>> {
            override fun apply(skus: List<SkuMetadata>): Pair<String, String> {
                var skuGuid = ""
                var shadeCategory = ""
                var isFind = false
                if (!CollectionUtils.isEmpty(skus)) {
                    for (sku in skus) {
                        val paletteIds = mutableListOf<String>()
                        // Non-perfect skus look up palette ids by their own guid; perfect skus
                        // take the skin-toner mode's palettes instead.
                        if (!SkuManager2.isPerfect(sku)) {
                            paletteIds.addAll(PanelDataCenter.getPaletteIds(sku.skuGuid, emptyList()))
                        } else {
                            paletteIds.addAll(PanelDataCenter.getPaletteIds(BeautyMode.SKIN_TONER, 1))
                        }

                        //Palette shade
                        val palettes = mutableListOf<YMKPrimitiveData.ColorDescriptor>();
                        for (id in paletteIds) {
                            // Palettes reported as exclusive for this sku's perfect state are left
                            // out before the shades are flattened.
                            if (!SkuUnit2.isPaletteExclusive(id, SkuManager2.isPerfect(sku))) {
                                val palette = PanelDataCenter.getPalette(id)
                                palettes.add(palette)
                            }
                        }
                        val paletteDatas = flattenSkuItems(sku, palettes)
                        // Shade data
                        val sortedPaletteDatas = sortPaletteDatas(index, paletteDatas)
                        val itemShadeCategories = mutableMapOf<String, MutableList<ShadeFinderCategory>>()
                        // Products are grouped by palette guid, so one palette can gather several
                        // categories in product order; a palette that is both lighter and best
                        // match gets [LIGHTER, BEST_MATCH].
                        val products = getBestMatchAndNeighbors(sortedPaletteDatas)
                        for (product in products) {
                            val existCategoryList = itemShadeCategories[product.getPaletteGuid()];
                            if (CollectionUtils.isEmpty(existCategoryList)) {
                                itemShadeCategories[product.getPaletteGuid()] = mutableListOf(product.type);
                            } else {
                                existCategoryList?.let { categoryList ->
                                    categoryList.add(product.type);
                                };
                            }
                        }
                        // Every product of one sku comes from PaletteData built by flattenSkuItems
                        // for that sku, so the first product's sku guid stands for all of them.
                        val skuItemGuid = if (!CollectionUtils.isEmpty(products))  products.get(0).getSkuGuid() else ""
                        if (!TextUtils.isEmpty(skuItemGuid) && hasBestMatch(itemShadeCategories)) {
                            // Only the first sku with a best match decides the emitted pair, but
                            // every sku with one is registered and whitelisted.
                            if (!isFind) {
                                shadeCategory = findBestMatchGuid(itemShadeCategories);
                                skuGuid = skuItemGuid
                                isFind = true
                            }
                            registerSku(skuItemGuid, itemShadeCategories);
                            // Keep white list here
                            SkuUnit2.addSkuWhiteList(skuItemGuid);
                        }
                    }
                }
                return Pair(skuGuid, shadeCategory)
            }
        }

        /**
         * Orders entries by ascending order value.
         */
        class PaletteIndexComparator : Comparator<PaletteData> {
            override fun compare(o1: PaletteData, o2: PaletteData): Int {
                return compareValues(o1.order, o2.order)
            }
        }

    }
}
