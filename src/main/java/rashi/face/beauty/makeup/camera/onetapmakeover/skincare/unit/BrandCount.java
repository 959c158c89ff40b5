/*
 * Tallies how often each brand appears, keyed by brand ID in a map the caller supplies. BrandCount
 * is an immutable name-and-count pair, so each increment replaces the stored object.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import java.util.Map;

public class BrandCount {
    private final String name;
    private final int count;

    public BrandCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public static void increment(Map<String, BrandCount> container, SkinCareBrand brand) {
        // Brands with an empty ID are skipped and never counted.
        if (brand.getBrandId().isEmpty()) {
            return;
        }
        String key = brand.getBrandId();
        BrandCount value = container.get(key);
        if (value != null) {
            // The name saved on the first hit is kept, and a second hit turns count 1 into 2.
            container.put(key,  new BrandCount(value.getName(), value.getCount() + 1));
        } else {
            container.put(key, new BrandCount(brand.getBrandName(), 1));
        }
    }
}
