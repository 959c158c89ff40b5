/*
 * Keeps one shared cache of colors per SKU set id, each color named and holding palette colors
 * keyed by an integer slot. Callers register or add a set, add colors with or without a slot, then
 * query or remove them, and getInstance hands out the single instance. CachedColor has no equals
 * override, so membership is by identity and findOrCreate is the lookup: it returns the stored
 * color with that name or a fresh one that no set contains, which makes contains checks false and
 * removals no-ops for unknown names.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ColorCache {
    /**
     * The lock makes find-then-add and find-then-remove steps atomic; remove and clear also take
     * it, while single map calls such as containsSkuSet rely on the concurrent map alone.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Maps a SKU set id to its colors; the HashSets inside and each color's slot map are changed
     * only while the lock is held.
     */
    private final Map<String, Set<CachedColor>> entries = new ConcurrentHashMap<>();

    private ColorCache() {
    }

    /**
     * Linear scan by name; a newly made instance is not added anywhere here.
     */
    private CachedColor findOrCreate(final String skuSetId, final String colorName) {
        final Set<CachedColor> colors = entries.get(skuSetId);
        if (colors != null) {
            for (final CachedColor cachedColor : colors) {
                if (cachedColor.name.equals(colorName)) {
                    return cachedColor;
                }
            }
        }
        return new CachedColor(colorName);
    }

    public static ColorCache getInstance() {
        return ColorCache.ColorCacheHolder.INSTANCE;
    }

    /**
     * Creates an empty set only when the id is absent, so a second register keeps existing colors.
     */
    public void register(final String clientIdForSkuSet) {
        try {
            lock.lock();
            if (!entries.containsKey(clientIdForSkuSet)) {
                entries.put(clientIdForSkuSet, new HashSet<>());
            }
        } finally {
            lock.unlock();
        }
    }

    public void addColor(final String skuSetId, final String colorId) {
        addColorAt(skuSetId, colorId, -1, null);
    }

    public void addColorAt(final String skuSetId, final String colorId, int index, YMKPrimitiveData.PaletteColor hueSatLum) {
        try {
            lock.lock();
            // An unregistered id gets a new set, which is stored below, so adding also registers
            // the id.
            final Set<CachedColor> colors = entries.containsKey(skuSetId) ? entries.get(skuSetId) : new HashSet<>();
            if (colors != null) {
                final CachedColor cachedColor = findOrCreate(skuSetId, colorId);
                // Index -1 adds the color with no slot; for any other index the first color stored
                // at that slot wins and later adds there are ignored.
                if (index > -1)
                    cachedColor.putIfAbsent(index, hueSatLum);
                // Adding an instance that is already stored leaves the set unchanged, since
                // membership is by identity.
                colors.add(cachedColor);
                entries.put(skuSetId, colors);
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean containsSkuSet(final String skuSetId) {
        return entries.containsKey(skuSetId);
    }

    public boolean containsColor(final String skuSetId, final String colorId) {
        try {
            lock.lock();
            final Set<CachedColor> colors = entries.get(skuSetId);
            // A null or empty set gives false, so asking about an unknown id never creates an
            // entry.
            if (CollectionUtils.isEmpty(colors)) {
                return false;
            }

            return colors.contains(findOrCreate(skuSetId, colorId));
        } finally {
            lock.unlock();
        }
    }

    public boolean hasColorAt(final String skuSetId, final String colorId, int index) {
        try {
            lock.lock();
            final Set<CachedColor> colors = entries.get(skuSetId);
            if (CollectionUtils.isEmpty(colors)) {
                return false;
            }
            final CachedColor cc = findOrCreate(skuSetId, colorId);
            if(colors.contains(cc)&&cc!=null){
                // True only if the slot holds a non-null color; a slot stored with null counts as
                // empty.
                return cc.colorsByIndex.get(index)!=null;
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    public YMKPrimitiveData.PaletteColor getColorAt(final String skuSetId, final String colorId, int index) {
        try {
            lock.lock();
            final Set<CachedColor> colors = entries.get(skuSetId);
            if (CollectionUtils.isEmpty(colors)) {
                return null;
            }
            final CachedColor cc = findOrCreate(skuSetId, colorId);
            return colors.contains(cc)&&cc!=null ? cc.colorsByIndex.get(index) : null;
        } finally {
            lock.unlock();
        }
    }
    public void remove(final String skuSetId) {
        try {
            lock.lock();
            entries.remove(skuSetId);
        } finally {
            lock.unlock();
        }
    }

    public void removeColor(final String skuSetId, final String colorId) {
        removeColorAt(skuSetId,colorId,-1,null);
    }
    /**
     * With idx -1 the whole named color is removed; otherwise only the slot is cleared, and only
     * when its stored color has the same color code as hueSatLum, which must then be non-null.
     */
    public void removeColorAt(final String skuSetId, final String colorId,int idx,YMKPrimitiveData.PaletteColor hueSatLum) {
        try {
            lock.lock();
            final Set<CachedColor> colors = entries.get(skuSetId);
            if (CollectionUtils.isEmpty(colors)) {
                return;
            }
            CachedColor cachedColor = findOrCreate(skuSetId, colorId);
            if(idx>-1){
                cachedColor.removeIfMatch(idx,hueSatLum);
            }else {
              colors.remove(cachedColor);
            }
        } finally {
            lock.unlock();
        }
    }


    public void clear() {
        try {
            lock.lock();
            entries.clear();
        } finally {
            lock.unlock();
        }
    }

    private static class CachedColor {
        private final String name;
        private final Map<Integer, YMKPrimitiveData.PaletteColor> colorsByIndex = new HashMap<>();

        CachedColor(final String name) {
            this.name = name;
        }

        void putIfAbsent(final int index, final YMKPrimitiveData.PaletteColor hueSatLum) {
            if (!colorsByIndex.keySet().contains(index)) {
                colorsByIndex.put(index, hueSatLum);
            }
        }

        void removeIfMatch(int index, YMKPrimitiveData.PaletteColor hueSatLum) {
            YMKPrimitiveData.PaletteColor sat = colorsByIndex.get(index);
            if(sat != null && sat.getColorCode().equals(hueSatLum.getColorCode())) {
                colorsByIndex.remove(index);
            }
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class.
     */
    private static final class ColorCacheHolder {
        private static final ColorCache INSTANCE = new ColorCache();
    }
}
