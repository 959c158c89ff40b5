/*
 * Holds one row of the SkuSetItem table as an immutable object, linking a sku set id to a sku GUID
 * and an item GUID with a metadata string. Instances are made through SkuSetItemBuilder. They are
 * written with toContentValues and read back by SkuSetItemDao.cursorToSkuSetItem, and both use the
 * same column names.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset;

import android.content.ContentValues;

public class SkuSetItem
{
    private final String skuSetId;
    private final String skuGuid;
    private final String itemGuid;
    private final String metadata;

    /**
     * Copies the builder's fields; any field never set stays null.
     */
    public SkuSetItem(SkuSetItemBuilder builder)
    {
        this.skuSetId = builder.skuSetId;
        this.skuGuid = builder.skuGuid;
        this.itemGuid = builder.itemGuid;
        this.metadata = builder.metadata;
    }

    public String getSkuGuid()
    {
        return skuGuid;
    }

    public String getItemGuid()
    {
        return itemGuid;
    }

    /**
     * The keys here, such as SkuSetId, must match the ones cursorToSkuSetItem reads. The row has
     * no deleted flag, unlike SkuSet.
     */
    public ContentValues toContentValues()
    {
        ContentValues row = new ContentValues();
        row.put("SkuSetId", this.skuSetId);
        row.put("SkuGuid", this.skuGuid);
        row.put("ItemGuid", this.itemGuid);
        row.put("Metadata", this.metadata);
        return row;
    }

    /**
     * The sku set id is fixed when the builder is made; each setter returns the builder for
     * chaining.
     */
    public static class SkuSetItemBuilder
    {

        private final String skuSetId;
        private String skuGuid;
        private String itemGuid;
        private String metadata;

        public SkuSetItemBuilder(String skuSetId)
        {
            this.skuSetId = skuSetId;
        }

        public SkuSetItemBuilder setSkuGuid(String skuGuid)
        {
            this.skuGuid = skuGuid;
            return this;
        }

        public SkuSetItemBuilder setItemGuid(String itemGuid)
        {
            this.itemGuid = itemGuid;
            return this;
        }

        public SkuSetItemBuilder setMetadata(String metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public SkuSetItem build()
        {
            return new SkuSetItem(this);
        }

    }
}
