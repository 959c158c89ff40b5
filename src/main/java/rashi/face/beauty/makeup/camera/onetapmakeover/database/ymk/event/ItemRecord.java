package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.unzipped.UnzippedTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig;

/**
 * A downloaded item: its guid and type, the id of its makeup item metadata (MakeupItemDao), when it
 * was downloaded, the folder it was unzipped into and the category it was downloaded for.
 */
public final class ItemRecord {
    private final String itemType;
    private final String guid;
    private final long metadataId;
    private final long downloadTime;
    private final UnzippedTemplate template;
    private final CategoryType categoryType;
    private final String name;
    private final String description;
    private final boolean builtIn;
    private final String extra;

    /** The SKU settings of the download are not kept: they are the request's, not the item's. */
    public ItemRecord(String itemType, String guid, long metadataId, long downloadTime, UnzippedTemplate template,
                      CategoryType categoryType, String name, String description, boolean builtIn,
                      SkuConfig skuConfig, String extra) {
        this(itemType, guid, metadataId, downloadTime, template, categoryType, name, description, builtIn, extra);
    }

    ItemRecord(String itemType, String guid, long metadataId, long downloadTime, UnzippedTemplate template,
               CategoryType categoryType, String name, String description, boolean builtIn, String extra) {
        this.itemType = itemType;
        this.guid = guid;
        this.metadataId = metadataId;
        this.downloadTime = downloadTime;
        this.template = template;
        this.categoryType = categoryType;
        this.name = name;
        this.description = description;
        this.builtIn = builtIn;
        this.extra = extra;
    }

    public String getItemType() {
        return itemType;
    }

    public String getGuid() {
        return guid;
    }

    /** The item id under which MakeupItemDao holds the item's metadata. */
    public long getMetadataId() {
        return metadataId;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public File getFolder() {
        return template.getFolder();
    }

    UnzippedTemplate getTemplate() {
        return template;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    boolean isBuiltIn() {
        return builtIn;
    }

    String getExtra() {
        return extra;
    }
}
