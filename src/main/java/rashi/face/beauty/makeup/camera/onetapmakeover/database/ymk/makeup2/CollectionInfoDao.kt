/*
 * Reads and writes makeup collection rows in the MakeupCollection table. The work is done by a
 * stateless CollectionInfoDaoImpl, and the object's @JvmStatic methods forward to one shared
 * instance of it, so Java code can call them without INSTANCE. Every call takes an open
 * SQLiteDatabase that the caller owns, and each cursor opened here is closed in a finally block.
 * Rows become CollectionInfo objects, and CollectionInfo.toContentValues supplies the column
 * values for insert and update. Read, delete and update failures are logged and turned into an
 * empty list, null or false, while insert rethrows.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.Exceptions
import com.pf.ymk.template.Contract

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils

object CollectionInfoDao {

    private const val TAG = "MakeupCollectionInfoDao"
    /**
     * Table name. The queries pass it to db.query as is, while insert, setRead, update and
     * deleteByIds pass it through YmkDatabase.queryString first.
     */
    private const val KEY_MAKEUP_COLLECTION = "MakeupCollection"

    /**
     * Has no fields, so the single instance in impl can serve every call; the internal constructor
     * keeps code outside the module from creating more.
     */
    class CollectionInfoDaoImpl internal constructor() {

        /**
         * Returns every row as a CollectionInfo in no set order. It returns an empty list both
         * when the table is empty and when the query throws, so callers cannot tell those two
         * cases apart.
         */
        fun getAll(db: SQLiteDatabase): Collection<CollectionInfo> {
            var cursor: Cursor? = null
            return try {
                cursor = db.query(
                    KEY_MAKEUP_COLLECTION,
                    Contract.MakeupCollection.columns(),  // columns
                    null,  // selection
                    null,  // selectionArgs
                    null,  // groupBy
                    null,  // having
                    null,  // orderBy
                    null // limit
                )
                // The early return still runs finally, so the cursor is closed. The do/while below
                // reads a row before it advances, so it relies on the cursor sitting on the first
                // row once hasRows passes.
                if (!CursorUtils.hasRows(cursor)) {
                    return emptyList()
                }
                val list = ArrayList<CollectionInfo>()
                do {
                    val makeupCollectionGUID =
                        cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                    val meta =
                        cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                    val read =
                        cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                    val makeupCollection =
                        CollectionInfo(makeupCollectionGUID, meta, read)
                    list.add(makeupCollection)
                } while (cursor.moveToNext())
                list
            } catch (t: Throwable) {
                Log.e(TAG, "getAll failed", t)
                emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        /**
         * Looks up one collection by CollectionGUID. It returns null both when no row matches and
         * when the query fails, and it reads only the first row of the result.
         */
        fun getById(db: SQLiteDatabase, id: String): CollectionInfo? {
            var cursor: Cursor? = null
            return try {
                cursor = db.query(
                    KEY_MAKEUP_COLLECTION,
                    Contract.MakeupCollection.columns(),  // columns
                    "CollectionGUID=?",  // selection
                    arrayOf( // selectionArgs
                        id
                    ),
                    null,  // groupBy
                    null,  // having
                    null,  // orderBy
                    DatabaseHub.valueOne // limit
                )
                if (!CursorUtils.hasRows(cursor)) {
                    return null
                }
                val makeupCollectionGUID =
                    cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                val meta =
                    cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                val read = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                CollectionInfo(makeupCollectionGUID, meta, read)
            } catch (t: Throwable) {
                Log.e(TAG, "getById id: $id", t)
                null
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        /**
         * Writes all three columns of makeupCollection and returns the same object on success. A
         * negative row id from db.insert yields null. A thrown exception is logged and rethrown
         * through Exceptions.propagate, so unlike the other methods, insert lets errors reach the
         * caller.
         */
        fun insert(
            db: SQLiteDatabase,
            makeupCollection: CollectionInfo
        ): CollectionInfo? {
            val values = makeupCollection.toContentValues()
            return try {
                Log.v(TAG, "db.insert to $KEY_MAKEUP_COLLECTION: $values")
                val id =
                    db.insert(YmkDatabase.queryString(db, KEY_MAKEUP_COLLECTION), null, values)
                if (id < 0) {
                    Log.e(TAG, "db.insert failed. id: $id")
                    null
                } else makeupCollection
            } catch (e: Throwable) {
                Log.e(TAG, "db.insert exception: " + e.message)
                throw Exceptions.propagate(e)
            }
        }

        /**
         * Deletes every row whose CollectionGUID is in the list, using one DELETE ... IN statement
         * built from CursorUtils.toSqlList. It returns true whenever execSQL does not throw, even
         * if no row matched. Sub-item rows are not touched here; SubItemDao.deleteByCollectionIds
         * removes those.
         */
        fun deleteByIds(db: SQLiteDatabase, makeupCollectionGUIDs: List<String>): Boolean {
            return try {
                val valuesString = CursorUtils.toSqlList(makeupCollectionGUIDs)
                val template = "DELETE FROM " +
                        YmkDatabase.queryString(
                            db,
                            KEY_MAKEUP_COLLECTION
                        ) +
                        " WHERE CollectionGUID" +
                        " IN (" + valuesString + ")"
                db.execSQL(template)
                true
            } catch (t: Throwable) {
                Log.e(TAG, "delete by ids", t)
                false
            }
        }

        /**
         * Sets is_read on the row matching collectionId and leaves the other columns unchanged. It
         * returns true only if at least one row changed, so an unknown id gives false, just as a
         * failure does.
         */
        fun setRead(db: SQLiteDatabase, collectionId: String): Boolean {
            return try {
                val values = ContentValues()
                val args = arrayOf(collectionId)
                values.put("is_read", true)
                val result = db.update(
                    YmkDatabase
                        .queryString(db, KEY_MAKEUP_COLLECTION),
                    values,  // put this value
                    "CollectionGUID=?",  // by this selection
                    args // selectionArgs
                )
                result > 0
            } catch (t: Throwable) {
                Log.e(TAG, "setMakeupCollectionIsRead", t)
                false
            }
        }

        /**
         * Rewrites CollectionMeta and is_read, and writes CollectionGUID back with its own value,
         * on the row that matches the object's GUID. It returns false when no row matches or when
         * the update throws; it never inserts a missing row.
         */
        fun update(
            db: SQLiteDatabase,
            makeupCollection: CollectionInfo
        ): Boolean {
            return try {
                Log.d(TAG, "begin update makeup collection: " + makeupCollection.getCollectionGuid())
                val values: ContentValues? = makeupCollection.toContentValues()
                val args = arrayOf<String>(makeupCollection.getCollectionGuid())
                val result = db.update(
                    YmkDatabase.queryString(db, KEY_MAKEUP_COLLECTION),
                    values,  // put this value
                    "CollectionGUID=?",  // by this selection
                    args // selectionArgs
                )
                Log.d(
                    TAG,
                    "begin update makeup collection: " + makeupCollection.getCollectionGuid() + " success: " + (result > 0)
                )
                result > 0
            } catch (e: Throwable) {
                Log.e(TAG, "update makeup collection error", e)
                false
            }
        }
    }

    //===========================================================================================
    // "table-static" methods
    //===========================================================================================
    private val impl = CollectionInfoDaoImpl()

    @JvmStatic
    fun getAll(db: SQLiteDatabase): Collection<CollectionInfo> {
        return impl.getAll(db)
    }

    @JvmStatic
    fun getById(db: SQLiteDatabase, id: String): CollectionInfo? {
        return impl.getById(db, id)
    }

    @JvmStatic
    fun insert(
        db: SQLiteDatabase,
        makeupCollection: CollectionInfo
    ): CollectionInfo? {
        return impl.insert(db, makeupCollection)
    }

    @JvmStatic
    fun deleteByIds(db: SQLiteDatabase, makeupCollectionGUIDs: List<String>): Boolean {
        return impl.deleteByIds(db, makeupCollectionGUIDs)
    }

    @JvmStatic
    fun setRead(db: SQLiteDatabase, collectionId: String): Boolean {
        return impl.setRead(db, collectionId)
    }

    @JvmStatic
    fun update(
        db: SQLiteDatabase,
        makeupCollection: CollectionInfo
    ): Boolean {
        return impl.update(db, makeupCollection)
    }
}
