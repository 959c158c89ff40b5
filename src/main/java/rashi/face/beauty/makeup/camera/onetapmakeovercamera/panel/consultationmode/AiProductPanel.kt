/*
 * Drives the AI product panel: tapping the select-all control selects every product and records
 * each product's palette id in appliedProducts. The product list is the repository's
 * recommendations, ordered eye shadow, then lipstick, then blush, by ModeComparator. The panel
 * hides its sub-menu and clears its cache when its view is destroyed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.text.TextUtils
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AIProductBasePanel.PaletteRepository

class AiProductPanel : AIProductBasePanel() {
    private var cache: HashMap<*, *>? = null

    override fun setupProductListener() {
        // Every branch returns true. When the selected count already equals the item count,
        // nothing changes.
        productAdapter?.setAllClickListeners { binding ->
            if (productAdapter?.getSelectedPositions()?.size == productAdapter?.getItemCount()) {
                true
            } else {
                val selectedIndex: MutableList<Int> = ArrayList<Int>()
                var i: Int = 0
                val n: Int = productAdapter!!.getItemCount()
                // Collects every index 0..n-1 and adds each non-empty palette id not yet in
                // appliedProducts to that list, so repeated taps add no duplicates.
                while (i < n) {
                    selectedIndex.add(i)

                    val item: AIProductAdapter.ProductItem? = productAdapter?.getItem(i)
                    val paletteId: String = item?.paletteId ?: ""

                    if (!TextUtils.isEmpty(paletteId) && !appliedProducts.contains(paletteId)) {
                        appliedProducts.add(paletteId)
                    }

                    ++i
                }

                // Reselects only when fewer positions are selected than there are items. For
                // example, with 3 items and 1 selected, the positions become [0, 1, 2], apply is
                // enabled and the perfect-color choice is cleared.
                if (!CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())
                    && productAdapter!!.getSelectedPositions().size >= selectedIndex.size
                ) {
                    true
                } else {
                    productAdapter!!.setSelectedPositions(selectedIndex)
                    setApplyEnabled(true)
                    setPerfectColorSelected(false)
                    true
                }
            }
        }
    }

    override fun productsForMode(): MutableList<AIProductAdapter.ProductItem> {
        val defaultModes: Array<BeautyMode?> =
            arrayOf<BeautyMode?>(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH)
        val products: MutableList<AIProductAdapter.ProductItem> =
            PaletteRepository.recommendProducts() as MutableList<AIProductAdapter.ProductItem>
        products.sortWith(ModeComparator(defaultModes))
        return products
    }

    override fun isSubMenuVisible(): Boolean = false

    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.clearCache()
    }

    protected class ModeComparator(private val defaultModes: Array<BeautyMode?>) :
        Comparator<AIProductAdapter.ProductItem?> {
        /**
         * Ranks items by where their beauty mode sits in defaultModes. A null item, or a mode not
         * in the array, gets index -1 and so sorts before all listed modes.
         */
        override fun compare(left: AIProductAdapter.ProductItem?, right: AIProductAdapter.ProductItem?): Int {
            val leftIndex: Int = defaultModes.indexOf(left?.beautyMode)
            val rightIndex: Int = defaultModes.indexOf(right?.beautyMode)

            return if (leftIndex > rightIndex) {
                1
            } else if (leftIndex < rightIndex) {
                -1
            } else {
                0
            }
        }
    }
}
