/*
 * Wraps a SKU id collection that may be null and reads it back as an empty list when it is null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

public final class SkuIdSet {

    final static SkuIdSet EMPTY = new SkuIdSet(Collections.emptyList());
    private final Collection<String> skuIds;

    public SkuIdSet(Collection<String> skuIds) {
        this.skuIds = skuIds;
    }

    /** The ids, never null. */
    Collection<String> getSkuIds() {
        return skuIds != null ? skuIds : Collections.<String>emptyList();
    }

    /**
     * True only for two or more ids. A null or empty collection gives false.
     */
    boolean hasMultipleIds() {
        return !CollectionUtils.isEmpty(skuIds) && skuIds.size() > 1;
    }
}
