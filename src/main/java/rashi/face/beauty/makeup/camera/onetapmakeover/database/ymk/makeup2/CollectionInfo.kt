/*
 * Immutable holder for one makeup collection row; toContentValues maps its fields to the
 * CollectionGUID, CollectionMeta and is_read columns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2

import android.content.ContentValues

class CollectionInfo(
    private val collectionGUID: String,
    private val collectionMeta: String,
    private val read: Boolean
) {

    fun getCollectionGuid(): String = collectionGUID
    fun getCollectionMeta(): String = collectionMeta
    fun isRead(): Boolean = read

     fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGUID)
        values.put("CollectionMeta", collectionMeta)
        // CollectionInfoDao reads this column back with getInt > 0, so a stored 1 becomes true and
        // a stored 0 becomes false.
        values.put("is_read", if (read) 1 else 0)
        return values
    }

}
