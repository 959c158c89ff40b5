/*
 * Immutable value for one sub-item row. toContentValues writes its seven fields under the column
 * names that SubItemDao.readList reads back. skuItemGUID and collectionSubItemMeta have no getters
 * and travel only through that map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2

import android.content.ContentValues

class SubItemInfo(private val collectionGUID: String, private val apiType: String, private val type: String, private val GUID: String, private val skuGUID: String, private val skuItemGUID: String, private val collectionSubItemMeta: String) {
    fun getCollectionGuid(): String = collectionGUID
    fun getApiType(): String = apiType
    fun getType(): String = type
    fun getGuid(): String = GUID
    fun getSkuGuid(): String = skuGUID

    /**
     * Sets every field to an empty string; it builds the instance held by Empty.
     */
    constructor() : this("", "", "", "", "", "", "")

     fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGUID)
        values.put("ApiType", apiType)
        values.put("Type", type)
        values.put("GUID", GUID)
        values.put("SkuGUID", skuGUID)
        values.put("SkuItemGUID", skuItemGUID)
        values.put("CollectionSubItemMeta", collectionSubItemMeta)
        return values
    }

    companion object SubItemInfoFactory {
        /**
         * Created once and shared by every getEmpty call; all its fields are read-only, so no
         * caller can change it.
         */
        private val Empty: SubItemInfo = SubItemInfo()
        fun getEmpty() = Empty
    }
}
