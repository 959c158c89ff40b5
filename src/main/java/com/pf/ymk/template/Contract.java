/*
 * Describes the template database schema in two forms: column-name arrays used as query
 * projections, and an enum whose constants build their own SQL. Each nested column holder keeps a
 * private array and returns a clone on every call. DatabaseTable constants build their
 * create-table and create-index commands once, when the enum loads, from a table name, a column
 * definition fragment and any indexed column names. A caller runs createTableCommand before the
 * table's createIndexCommand entries, because SQLite cannot index a table that does not exist yet.
 */
package com.pf.ymk.template;

/**
 * The template database schema: the tables, their columns and the commands that create them.
 * The Live database creates every table of DatabaseTable, and the union connection puts a view of
 * each over the Live and BuiltIn copies.
 */
public final class Contract
{
    /**
     * Only the nested types and their static members are used, so no instance is ever made.
     */
    private Contract() {}

    public static final class Palette
    {
        /**
         * The names follow the order of the PaletteInfo definition below but leave out _id, so a
         * projection built from them does not return the row key.
         */
        private static final String[] COLUMNS = {
                "GUID", "ColorSetGUID", "ColorCount", "Name", "Thumbnail", "Source", "Version",
                "PaletteOrder", "isNew", "SkuGUID", "Ext1", "Ext2", "Ext3", "Ext4"};

        public static String[] projection()
        {
            // The clone gives each caller a new array, so editing the result cannot change what
            // later callers receive.
            return COLUMNS.clone();
        }
    }

    public static final class SkuCacheTable
    {
        private static final String[] COLUMNS = {"SkuGuid", "JsonString", "IsDeleted"};

        public static String[] getColumns()
        {
            return COLUMNS.clone();
        }
    }

    public static final class SkuUpdateCacheTable
    {
        private static final String[] COLUMNS = {"SkuGuid", "JsonString"};

        public static String[] getColumns()
        {
            return COLUMNS.clone();
        }
    }

    public static final class SkuSetFields
    {
        /**
         * The order matches the SkuSet definition. The key is spelled SkuSetID here and SkuSetId
         * in the item and pattern tables, which is harmless because SQLite column names ignore
         * case.
         */
        private static final String[] COLUMNS = {
                "SkuSetID", "Type", "Vendor", "CustomerId", "LastModified", "MakeupVersion",
                "Metadata", "IsDeleted"};

        public static String[] getFields()
        {
            return COLUMNS.clone();
        }
    }

    public static final class SkuSetItemFields
    {
        private static final String[] COLUMNS = {"SkuSetId", "SkuGuid", "ItemGuid", "Metadata"};

        public static String[] getFields()
        {
            return COLUMNS.clone();
        }
    }

    public static final class SkuSetSupportedPatternFields
    {
        private static final String[] COLUMNS = {"SkuSetId", "PatternGuid", "Metadata"};

        public static String[] getFields()
        {
            return COLUMNS.clone();
        }
    }

    public static final class EventTemplate
    {
        private static final String[] COLUMNS = {"EventId", "TemplateGUID"};

        public static String[] getAllColumns()
        {
            return COLUMNS.clone();
        }
    }

    public static final class ContestCache
    {
        /**
         * These six names cover every ContestCache column except _id, in the order the table
         * declares them.
         */
        private static final String[] COLUMNS = {
                "ContestId", "ContestGUID", "ContestEndDate", "JsonString", "Ext_1", "Ext_2"};

        public static String[] getColumns()
        {
            return COLUMNS.clone();
        }
    }

    public static final class MakeupCollection
    {
        private static final String[] COLUMNS = {"CollectionGUID", "CollectionMeta", "is_read"};

        public static String[] columns()
        {
            return COLUMNS.clone();
        }
    }

    public static final class MakeupCollectionSubItem
    {
        private static final String[] COLUMNS = {
                "CollectionGUID", "ApiType", "Type", "GUID", "SkuGUID", "SkuItemGUID",
                "CollectionSubItemMeta"};

        public static String[] columns()
        {
            return COLUMNS.clone();
        }
    }

    /**
     * Every table of the template database. Each has an _id row key before the columns above.
     */
    public enum DatabaseTable
    {
        /**
         * Three indexes are built from the trailing names: PaletteInfo_GUID,
         * PaletteInfo_ColorSetGUID and PaletteInfo_SkuGUID.
         */
        PALETTE_INFO("PaletteInfo",
                "GUID TEXT NOT NULL, ColorSetGUID TEXT, ColorCount INTEGER, Name TEXT, Thumbnail TEXT,"
                        + " Source TEXT, Version REAL, PaletteOrder INTEGER, isNew INTEGER, SkuGUID TEXT,"
                        + " Ext1 TEXT, Ext2 TEXT, Ext3 TEXT, Ext4 TEXT",
                "GUID", "ColorSetGUID", "SkuGUID"),
        EFFECT_INFO("EffectInfo", "GUID TEXT, ColorSetGUID TEXT, ExtraData TEXT", "ColorSetGUID"),
        LOOK_INFO("LookInfo", "GUID TEXT NOT NULL, SupportMode TEXT, ExtStr1 TEXT DEFAULT 'false'", "GUID"),
        /**
         * No indexed columns are passed, so createIndexCommand is an empty array. The UNIQUE
         * constraint already makes SQLite create an automatic index on GUID.
         */
        FAVORITE_LOOK("FavoriteLook", "GUID TEXT NOT NULL UNIQUE"),
        SKU_METADATA("SkuMetadata",
                "SkuGuid TEXT NOT NULL, language TEXT, SkuType TEXT, SkuStartDate INTEGER,"
                        + " SkuEndDate INTEGER, IsDeleted INTEGER DEFAULT 0, JsonString TEXT, sourceType TEXT",
                "SkuGuid", "SkuType"),
        SKU_UPDATE("SkuUpdateDao", "SkuGuid TEXT NOT NULL, language TEXT, JsonString TEXT", "SkuGuid"),
        SKU_CACHE("SkuCache", "SkuGuid TEXT, JsonString TEXT, IsDeleted INTEGER DEFAULT 0"),
        SKU_UPDATE_CACHE("SkuUpdateCache", "SkuGuid TEXT, JsonString TEXT"),
        SKU_SET("SkuSet",
                "SkuSetID TEXT NOT NULL UNIQUE, Type TEXT, Vendor TEXT, CustomerId TEXT, LastModified INTEGER,"
                        + " MakeupVersion TEXT, Metadata TEXT, IsDeleted INTEGER DEFAULT 0",
                "Type"),
        SKU_SET_ITEM("SkuSetItem", "SkuSetId TEXT NOT NULL, SkuGuid TEXT, ItemGuid TEXT, Metadata TEXT", "SkuSetId"),
        /**
         * The UNIQUE pair is a table constraint. It can follow the column list because the
         * fragment is pasted verbatim inside the parentheses.
         */
        SKU_SET_SUPPORTED_PATTERN("SkuSetSupportedPattern",
                "SkuSetId TEXT NOT NULL, PatternGuid TEXT NOT NULL, Metadata TEXT, UNIQUE (SkuSetId, PatternGuid)"),
        EVENT_TEMPLATE("EventTemplate", "EventId TEXT NOT NULL, TemplateGUID TEXT NOT NULL", "EventId"),
        CONTEST_CACHE("ContestCache",
                "ContestId INTEGER, ContestGUID TEXT NOT NULL UNIQUE, ContestEndDate INTEGER, JsonString TEXT,"
                        + " Ext_1 TEXT, Ext_2 TEXT"),
        MAKEUP_COLLECTION("MakeupCollection",
                "CollectionGUID TEXT NOT NULL UNIQUE, CollectionMeta TEXT, is_read INTEGER DEFAULT 0"),
        MAKEUP_COLLECTION_SUB_ITEM("MakeupCollectionSubItem",
                "CollectionGUID TEXT NOT NULL, ApiType TEXT, Type TEXT, GUID TEXT, SkuGUID TEXT,"
                        + " SkuItemGUID TEXT, CollectionSubItemMeta TEXT",
                "CollectionGUID");

        public final String tableName;
        public final String createTableCommand;
        /**
         * Holds one command per indexed column, in the order the constant lists them.
         */
        public final String[] createIndexCommand;

        /**
         * The varargs parameter is an empty array when no names follow, so the loop below runs
         * zero times and the field is never null.
         */
        DatabaseTable(String tableName, String columns, String... indexedColumns)
        {
            this.tableName = tableName;
            // For EFFECT_INFO this gives "CREATE TABLE IF NOT EXISTS EffectInfo (_id INTEGER
            // PRIMARY KEY AUTOINCREMENT, GUID TEXT, ColorSetGUID TEXT, ExtraData TEXT)". IF NOT
            // EXISTS lets the command run again on an existing database without failing.
            this.createTableCommand = "CREATE TABLE IF NOT EXISTS " + tableName
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")";
            this.createIndexCommand = new String[indexedColumns.length];
            for (int i = 0; i < indexedColumns.length; i++)
            {
                // Index names share one namespace per SQLite database, so the table prefix keeps
                // PaletteInfo_GUID and LookInfo_GUID apart. For SKU_METADATA with SkuType the
                // result is "CREATE INDEX IF NOT EXISTS SkuMetadata_SkuType ON SkuMetadata
                // (SkuType)".
                createIndexCommand[i] = "CREATE INDEX IF NOT EXISTS " + tableName + "_" + indexedColumns[i]
                        + " ON " + tableName + " (" + indexedColumns[i] + ")";
            }
        }
    }
}
