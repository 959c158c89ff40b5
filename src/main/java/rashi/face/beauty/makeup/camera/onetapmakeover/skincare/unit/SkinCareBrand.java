/*
 * Immutable brand value, built either as one of two sentinel brands or from a brand-list entry
 * paired with its catalog item. Identity is the brand ID alone: equals and hashCode ignore the
 * name, tag and enabled flag, so a sentinel and a server brand with the same ID compare equal.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import com.google.common.base.Strings;
import com.pf.common.base.Preconditions2;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandListResponse;

/**
 * Skin care brand.
 */
public final class SkinCareBrand {
    /**
     * Sentinels for no brand and all brands, both disabled and with an empty tag. allBrand reads
     * its display name through Globals.getInstance() when this class is first loaded.
     */
    public static final SkinCareBrand nullBrand = new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
    public static final SkinCareBrand allBrand = new SkinCareBrand("SKIN_CARE_ALL_BRAND_ID", Globals.getInstance().getString(R.string.all_brands), "", false);

    static SkinCareBrand fromResponse(
            BrandListResponse.BrandEntry entry,
            BrandCatalogResponse.BrandItem brandCatalogItem
    ) {
        return new SkinCareBrand(entry, brandCatalogItem);
    }

    private final String brandId;
    private final String brandName;
    private final String brandTag;
    private final boolean enabled;

    private SkinCareBrand(String brandId, String brandName, String brandTag, boolean enabled) {
        // brandId cannot be null.
        this.brandId = Preconditions2.checkNotNull(brandId);
        // Null name and tag become empty strings, so these getters never return null.
        this.brandName = Strings.nullToEmpty(brandName);
        this.brandTag = Strings.nullToEmpty(brandTag);
        this.enabled = enabled;
    }

    private SkinCareBrand(
            BrandListResponse.BrandEntry entry,
            BrandCatalogResponse.BrandItem brandCatalogItem
    ) {
        BrandListResponse.BrandInfo brandInfo = Preconditions2.checkNotNull(entry.getPayload());
        // brandId cannot be null.
        this.brandId = Preconditions2.checkNotNull(brandInfo.getBrandId());
        // The entry's ID must match its payload's ID. A mismatch throws rather than building a
        // brand with conflicting identity.
        if (!brandId.equals(entry.getBrandId())) {
            throw new IllegalArgumentException(
                    "Server respond wrong ID. id=" + entry.getBrandId() + ", payloadId=" + brandId
                );
        }
        this.brandName = Strings.nullToEmpty(brandInfo.getBrandName());
        // The tag holds the payload's brand image value.
        this.brandTag = Strings.nullToEmpty(brandInfo.getBrandImage());
        // Enabled mirrors the catalog item's default flag.
        this.enabled = brandCatalogItem.isDefault()
;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandTag() {
        return brandTag;
    }

    public boolean getEnabled(){
        return enabled;
    }

    @Override
    public int hashCode() {
        return this.brandId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkinCareBrand && brandId.equals(((SkinCareBrand)o).brandId);
    }
}
