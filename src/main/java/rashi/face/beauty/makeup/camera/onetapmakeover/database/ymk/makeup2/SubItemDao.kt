/*
 * Reads and writes makeup collection sub-item rows in the MakeupCollectionSubItem table. Each row
 * is linked to its collection by CollectionGUID and identified within it by GUID. A stateless
 * SubItemDaoImpl does the work, and the object's @JvmStatic methods forward to one shared instance
 * of it. Queries that return full rows go through readList, which turns a cursor into SubItemInfo
 * objects, and each query method closes its cursor in finally. Failures are logged and mapped to
 * an empty list, the shared empty SubItemInfo or false, except in insert, which rethrows.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.Exceptions
import com.pf.ymk.template.Contract

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils

object SubItemDao {

    private const val TAG = "MakeupCollectionInfoDao"
    /**
     * The queries and the single-row delete use this name as is, while insert and
     * deleteByCollectionIds pass it through YmkDatabase.queryString.
     */
    private const val KEY_MAKEUP_COLLECTION_SUB_ITEM = "MakeupCollectionSubItem"

    class SubItemDaoImpl internal constructor() {
        /**
         * Maps every row, from the current position onward, to a SubItemInfo, and returns an empty
         * mutable list when hasRows fails. It neither catches errors nor closes the cursor; both
         * are left to the query method that calls it. It reads a row before moving, so it relies
         * on hasRows leaving the cursor on the first row.
         */
        private fun readList(cursor: Cursor): List<SubItemInfo> {
            val list: MutableList<SubItemInfo> = ArrayList()
            if (!CursorUtils.hasRows(cursor)) {
                return list
            }
            do {
                // This column fills SubItemInfo's first constructor argument, so the order of the
                // reads must match the order of SubItemInfo's parameters.
                val subItemGuid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                val apiType = cursor.getString(cursor.getColumnIndex("ApiType"))
                val type = cursor.getString(cursor.getColumnIndex("Type"))
                val guid = cursor.getString(cursor.getColumnIndex("GUID"))
                val skuGuid = cursor.getString(cursor.getColumnIndex("SkuGUID"))
                val skuItemGuid = cursor.getString(cursor.getColumnIndex("SkuItemGUID"))
                val collectionSubItemMeta = cursor.getString(cursor.getColumnIndex("CollectionSubItemMeta"))
                val subItem = SubItemInfo(subItemGuid, apiType, type, guid, skuGuid, skuItemGuid, collectionSubItemMeta)
                list.add(subItem)
            } while (cursor.moveToNext())
            return list
        }


        /**
         * Returns the sub-items of every collection. The result is an empty list both for an empty
         * table and for any failure.
         */
        fun getAll(db: SQLiteDatabase): List<SubItemInfo> {
            var cursor: Cursor? = null
            return try {
                cursor = db.query(KEY_MAKEUP_COLLECTION_SUB_ITEM,
                        Contract.MakeupCollectionSubItem.columns(), // columns
                        null, // selection
                        null, // args
                        null, // group
                        null, // having
                        null, // order
                        null) // limit
                readList(cursor)
            } catch (t: Throwable) {
                Log.e(TAG, "getAll", t)
                emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        /**
         * Returns the SkuGUID of every sub-item that has one, without removing duplicates, so a
         * SKU used by two rows appears twice.
         */
        fun getAllSkuIds(db: SQLiteDatabase): List<String> {
            var cursor: Cursor? = null
            return try {
                // The filter drops empty strings. Under SQL comparison rules a NULL SkuGUID also
                // fails != '', so those rows are left out too.
                cursor = db.query(KEY_MAKEUP_COLLECTION_SUB_ITEM,
                        arrayOf(
                            "SkuGUID"),  // returning columns
                        "SkuGUID!=''",
                        null, // selection args
                        null, // group by
                        null, // having
                        null, // order by
                        null) // limit by
                if (!CursorUtils.hasRows(cursor)) {
                    return emptyList()
                }
                val skuIds: MutableList<String> = ArrayList()
                do {
                    val id = cursor.getString(cursor.getColumnIndex("SkuGUID"))
                    skuIds.add(id)
                } while (cursor.moveToNext())
                skuIds
            } catch (t: Throwable) {
                Log.e(TAG, "getAllSkuIds", t)
                emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        /**
         * Returns all sub-items of one collection in no set order. The list is empty when none
         * match or when the query fails.
         */
        fun getByCollectionGuid(
                db: SQLiteDatabase,
                collectionGuid: String
        ): List<SubItemInfo> {
            var cursor: Cursor? = null
            return try {
                cursor = db.query(KEY_MAKEUP_COLLECTION_SUB_ITEM,
                        Contract.MakeupCollectionSubItem.columns(),  // columns
                        "CollectionGUID" +
                                "=?",  // selection
                        arrayOf( // args
                            collectionGuid),
                        null,  // group by
                        null,  // having
                        null,  // order by
                        null) // limit by
                readList(cursor)
            } catch (t: Throwable) {
                Log.e(TAG, "getByCollectionGuid", t)
                emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        /**
         * Returns the sub-item whose CollectionGUID and GUID both match, taking the first if
         * several do. When none match, readList gives an empty list and indexing it throws; the
         * catch turns that into the shared SubItemInfo.getEmpty(). The result is therefore never
         * null, and callers get the same empty object for not-found and for query errors.
         */
        fun getByCollectionAndGuid(
            db: SQLiteDatabase,
            collectionGuid: String,
            lookGuid: String
        ): SubItemInfo {
            var cursor: Cursor? = null
            return try {
                cursor = db.query(KEY_MAKEUP_COLLECTION_SUB_ITEM,
                    Contract.MakeupCollectionSubItem.columns(),  // columns
                    "CollectionGUID" +
                            "=? AND " + "GUID" + "=?",  // selection
                    arrayOf( // args
                        collectionGuid, lookGuid
                    ),
                    null,  // group by
                    null,  // having
                    null,  // order by
                    null) // limit by
                return readList(cursor)[0]
            } catch (t: Throwable) {
                Log.e(TAG, "getByCollectionGuid", t)
                return SubItemInfo.getEmpty()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        /**
         * Writes all seven columns of the sub-item and returns it unchanged on success. A negative
         * row id gives null. Any exception is logged and rethrown through Exceptions.propagate
         * instead of being swallowed.
         */
        fun insert(
                db: SQLiteDatabase,
                makeupCollectionSubItem: SubItemInfo
        ): SubItemInfo? {
            val values = makeupCollectionSubItem.toContentValues()
            return try {
                Log.v(TAG, "db.insert to $KEY_MAKEUP_COLLECTION_SUB_ITEM: $values")
                val id = db.insert(YmkDatabase.queryString(db, KEY_MAKEUP_COLLECTION_SUB_ITEM),
                        null,  // null column hack
                        values
                )
                if (id < 0) {
                    Log.e(TAG, "db.insert failed. id: $id")
                    null
                } else makeupCollectionSubItem
            } catch (e: Throwable) {
                Log.e(TAG, "db.insert exception: " + e.message)
                throw Exceptions.propagate(e)
            }
        }

        /**
         * Removes the sub-items of every listed collection in one DELETE ... IN statement. It
         * returns true whenever execSQL does not throw, even if nothing matched. The collection
         * rows themselves are removed by CollectionInfoDao.deleteByIds.
         */
        fun deleteByCollectionIds(
                db: SQLiteDatabase,
                makeupCollectionGUIDs: List<String>
        ): Boolean {
            return try {
                val valuesString = CursorUtils.toSqlList(makeupCollectionGUIDs)
                val template = "DELETE FROM " +
                        YmkDatabase.queryString(db, KEY_MAKEUP_COLLECTION_SUB_ITEM) +
                        " WHERE CollectionGUID" +
                        " IN (" + valuesString + ")"
                db.execSQL(template)
                true
            } catch (t: Throwable) {
                Log.e(TAG, "delete by collection ids", t)
                false
            }
        }

        /**
         * Deletes the sub-item that has the given CollectionGUID and GUID. db.delete returns the
         * number of rows removed, so true means at least one row was deleted, and false means none
         * matched or the call threw.
         */
        fun deleteByCollectionAndGuid(
            db: SQLiteDatabase,
            collectionGuid: String,
            lookGuid: String
        ): Boolean {
            return try {
                db.delete(KEY_MAKEUP_COLLECTION_SUB_ITEM,
                    "CollectionGUID=? AND " +
                       "GUID=?",
                    arrayOf(collectionGuid, lookGuid)) > 0
            } catch (t: Throwable) {
                Log.e(TAG, "delete by collection id and guid", t)
                false
            }
        }
    }

    //===========================================================================================
    // "table-static" methods
    //===========================================================================================
    private val impl = SubItemDaoImpl()
    
    /**
     * These wrappers forward to impl. The two ...AndLook wrappers match lookGuid against the GUID
     * column.
     */
    @JvmStatic
    fun getAll(db: SQLiteDatabase): List<SubItemInfo> = impl.getAll(db)

    @JvmStatic
    fun getByCollectionGuid(db: SQLiteDatabase, collectionGuid: String): List<SubItemInfo> = impl.getByCollectionGuid(db, collectionGuid)

    @JvmStatic
    fun getByCollectionAndLook(db: SQLiteDatabase, collectionGuid: String, lookGuid: String): SubItemInfo = impl.getByCollectionAndGuid(db, collectionGuid, lookGuid)

    @JvmStatic
    fun insert(db: SQLiteDatabase, makeupCollectionSubItem: SubItemInfo): SubItemInfo? = impl.insert(db, makeupCollectionSubItem)

    @JvmStatic
    fun deleteByCollectionIds(db: SQLiteDatabase, makeupCollectionGUIDs: List<String>): Boolean = impl.deleteByCollectionIds(db, makeupCollectionGUIDs)

    @JvmStatic
    fun getAllSkuIds(db: SQLiteDatabase): List<String> = impl.getAllSkuIds(db)

    @JvmStatic
    fun deleteByCollectionAndLook(db: SQLiteDatabase, collectionGuid: String, lookGuid: String): Boolean {
        return impl.deleteByCollectionAndGuid(db, collectionGuid, lookGuid)
    }
}
