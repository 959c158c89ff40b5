/*
 * Holds one row of the SkuSet table as an immutable object. Instances come either from
 * SkuSetBuilder or from the shared EMPTY instance. toContentValues turns an instance into a row
 * for SQLite. parseMetadata reads the JSON text in the metadata field through the shared Gson
 * instance. SkuSetDao builds instances from cursors and writes them back through toContentValues,
 * so the column names used here and there must agree.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset;

import android.content.ContentValues;

import keep.annotation.KeepNames;

import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

public class SkuSet
{
    /**
     * Shared placeholder instance: every string is empty, lastModified is -1, makeupVersion is 0,
     * and it is not deleted.
     */
    public static final SkuSet EMPTY = new SkuSet();

    /**
     * The constant names match the field names of SkuSetMetadata, so both spell the same metadata
     * keys.
     */
    @KeepNames
    public enum MetadataKeys
    {
        NAME,
        THUMBNAIL,
        SHOPPING_URL
    }

    /**
     * Gson target for parseMetadata; it maps a JSON object whose keys are the upper-case names
     * NAME, THUMBNAIL and SHOPPING_URL.
     */
    @TypeMarker
    public static final class SkuSetMetadata
    {
        public String NAME;
        public String THUMBNAIL;
        public String SHOPPING_URL;
    }

    private final String skuSetId;
    private final String type;
    private final String vendor;
    private final String customerId;
    private final long lastModified;
    private final int makeupVersion;
    private final String metadata;
    private final boolean isDeleted;

    /**
     * Used only for EMPTY; it gives non-null strings where a builder-made instance could hold
     * nulls.
     */
    private SkuSet()
    {
        this.skuSetId = "";
        this.type = "";
        this.vendor = "";
        this.customerId = "";
        this.lastModified = -1L;
        this.makeupVersion = 0;
        this.metadata = "";
        this.isDeleted = false;
    }

    /**
     * Copies the builder's fields as they are. Any builder field that was never set arrives as its
     * Java default: null for strings, 0 for the numbers, false for deleted.
     */
    public SkuSet(SkuSetBuilder skuSetBuilder)
    {
        this.skuSetId = skuSetBuilder.skuSetId;
        this.type = skuSetBuilder.type;
        this.vendor = skuSetBuilder.vendor;
        this.customerId = skuSetBuilder.customerId;
        this.lastModified = skuSetBuilder.lastModified;
        this.makeupVersion = skuSetBuilder.makeupVersion;
        this.metadata = skuSetBuilder.metadata;
        this.isDeleted = skuSetBuilder.deleted;
    }

    public String getSkuSetId()
    {
        return skuSetId;
    }

    public String getType()
    {
        return type;
    }

    public String getVendor()
    {
        return vendor;
    }

    public String getCustomerId()
    {
        return customerId;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public int getMakeupVersion()
    {
        return makeupVersion;
    }

    public String getMetadata()
    {
        return metadata;
    }

    /**
     * Parses the stored metadata again on every call and returns a new object each time. A null
     * metadata string gives a null result from Gson.
     */
    public SkuSetMetadata parseMetadata()
    {
        return GsonBaseResponse.GSON.fromJson(getMetadata(), SkuSetMetadata.class);
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    /**
     * Column keys must match the names SkuSetDao.cursorToSkuSet reads back. IsDeleted is stored as
     * 1 or 0 because SQLite has no boolean type, and the reader treats any value above 0 as true.
     */
    public ContentValues toContentValues()
    {
        ContentValues row = new ContentValues();
        row.put("SkuSetID", this.skuSetId);
        row.put("Type", this.type);
        row.put("Vendor", this.vendor);
        row.put("CustomerId", this.customerId);
        row.put("LastModified", this.lastModified);
        row.put("MakeupVersion", this.makeupVersion);
        row.put("Metadata", this.metadata);
        row.put("IsDeleted", this.isDeleted ? 1 : 0);
        return row;
    }

    /**
     * The id is fixed when the builder is made; each setter returns the builder so calls can be
     * chained, and the last call for a field wins.
     */
    public static class SkuSetBuilder
    {
        private final String skuSetId;
        private String type;
        private String vendor;
        private String customerId;
        private long lastModified;
        private int makeupVersion;
        private String metadata;
        private boolean deleted;

        public SkuSetBuilder(String skuSetId)
        {
            this.skuSetId = skuSetId;
        }

        public SkuSetBuilder setType(String type)
        {
            this.type = type;
            return this;
        }

        public SkuSetBuilder setVendor(String vendor)
        {
            this.vendor = vendor;
            return this;
        }

        public SkuSetBuilder setCustomerId(String customerId)
        {
            this.customerId = customerId;
            return this;
        }

        public SkuSetBuilder setLastModified(long lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }

        public SkuSetBuilder setMakeupVersion(int makeupVersion)
        {
            this.makeupVersion = makeupVersion;
            return this;
        }

        public SkuSetBuilder setMetadata(String metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public SkuSetBuilder setDeleted(boolean deleted)
        {
            this.deleted = deleted;
            return this;
        }

        /**
         * Each call makes a new SkuSet from the builder's current values, so one builder can
         * produce several instances.
         */
        public SkuSet build()
        {
            return new SkuSet(this);
        }
    }
}
