/*
 * Immutable value for a SKU's vendor style, holding a display name, numeric id, category and
 * subtitle, built either directly or from SkuMetadata. Equality and hashing use only id, name and
 * category, so two styles that differ only in subtitle are equal and share a hash bucket.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.text.TextUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class SkuStyle {

    /**
     * Built once when the class loads, reading a string through Globals, so that singleton must
     * already be usable at that point.
     */
    public static final SkuStyle DEFAULT = new SkuStyle(Globals.getInstance().getString(R.string.common_perfect_style), -1, "", "");

    final String name;
    final long id;
    final String category;
    final String subtitle;

    public SkuStyle(String name, long id, String category, String subtitle) {
        this.name = name;
        this.id = id;
        this.category = category;
        this.subtitle = subtitle;
    }

    public SkuStyle(SkuMetadata metadata) {
        // Maps display vendor to name, customer id to id, source customer id to category and
        // source vendor to subtitle.
        this(metadata.getDisplayVendor(), metadata.getCustomerId(), metadata.getSourceCustomerId(), metadata.getSourceVendor());
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        // The subtitle replaces the name only while quick launch is enabled and the subtitle is
        // non-empty; otherwise the name is shown.
        return QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? (TextUtils.isEmpty(subtitle) ? name : subtitle) : name;
    }

    public long getId() {
        return id;
    }

    /** The vendor's (display) name. */
    public String getVendor() {
        return name;
    }

    /** The vendor's (customer) id. */
    public long getVendorId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SkuStyle style = (SkuStyle) o;
        return id == style.id && (name != null ? name.equals(style.name) : style.name == null) && (category != null ? category.equals(style.category) : style.category == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves; for DEFAULT's id -1 the
        // halves cancel and this starts at 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        return result;
    }
}
