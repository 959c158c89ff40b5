/*
 * Describes the two SQLite tables as Column objects and builds each table's CREATE statement and
 * projection from the same columns, so names and order match across schema, queries and
 * ContentValues. Each table descriptor is a single instance, exposed as CACHE and CLOUD_ALBUM.
 * Their fields are instance fields set in declaration order, so CREATE_TABLE_COMMAND must stay
 * below the columns it lists, or it would read nulls. CacheTable also maps Cache objects to rows
 * and writes them in bulk.
 */
package com.torletro.beautycircle.model.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.model.Cache;
import com.torletro.beautycircle.model.database.dao.CloudAlbumDao;

/**
 * The tables of the Beauty Circle database: the cache of server replies (JSON by id) and the
 * record of cloud album files.
 */
public final class Contract {
    public static final class Column {
        public final String columnName;
        /**
         * The SQL type and constraints that follow the name in the CREATE statement.
         */
        final String definition;

        Column(String columnName, String definition) {
            this.columnName = columnName;
            this.definition = definition;
        }
    }

    private static String createCommand(String table, Column... columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            // For example, columns Id and Type on table Cache give "CREATE TABLE IF NOT EXISTS
            // Cache (Id TEXT PRIMARY KEY, Type TEXT)".
            sql.append(i == 0 ? "" : ", ").append(columns[i].columnName).append(' ').append(columns[i].definition);
        }
        return sql.append(')').toString();
    }

    /**
     * Keeps argument order, so cursor column indexes follow the order passed.
     */
    private static String[] names(Column... columns) {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].columnName;
        }
        return names;
    }

    public static final class CacheTable {
        public final String TABLE_NAME = "Cache";
        public final Column id = new Column("Id", "TEXT PRIMARY KEY");
        public final Column type = new Column("Type", "TEXT");
        /** Milliseconds since the epoch. */
        public final Column lastModified = new Column("LastModified", "INTEGER");
        public final Column data = new Column("Data", "TEXT");
        public final String CREATE_TABLE_COMMAND = createCommand(TABLE_NAME, id, type, lastModified, data);

        private CacheTable() {
        }

        public String[] getProjection() {
            // Cursor indexes 0 to 3 are Id, Type, LastModified, Data.
            return names(id, type, lastModified, data);
        }

        public ContentValues toContentValues(Cache cache) {
            ContentValues values = new ContentValues();
            values.put(id.columnName, cache.id);
            values.put(type.columnName, cache.type);
            // A cache without lastModified is stamped with the time of writing.
            values.put(lastModified.columnName, cache.lastModified != null ? cache.lastModified.getTime() : System.currentTimeMillis());
            values.put(data.columnName, cache.data);
            return values;
        }

        /** Writes all the entries in one transaction; an entry with a known id replaces the old one. */
        public void insertAll(SQLiteDatabase db, Cache[] caches) {
            db.beginTransaction();
            try {
                for (Cache cache : caches) {
                    db.replace(TABLE_NAME, null, toContentValues(cache));
                }
                // Unless this is reached, endTransaction rolls back, so an exception part way
                // writes none of the entries.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static final class CloudAlbumTable {
        public final String TABLE_NAME = "CloudAlbum";
        public final Column fileName = new Column("FileName", "TEXT PRIMARY KEY");
        public final Column createdTime = new Column("CreatedTime", "INTEGER");
        /** CloudAlbumRecord.STATE_ADDED or STATE_DELETED. */
        public final Column state = new Column("State", "INTEGER");
        public final String CREATE_TABLE_COMMAND = createCommand(TABLE_NAME, fileName, createdTime, state);

        private CloudAlbumTable() {
        }

        public String[] getProjection() {
            return names(fileName, createdTime, state);
        }

        public ContentValues toContentValues(CloudAlbumDao.CloudAlbumRecord record) {
            ContentValues values = new ContentValues();
            values.put(fileName.columnName, record.fileName);
            // Values are copied as they are; FileName is the primary key.
            values.put(createdTime.columnName, record.createdTime);
            values.put(state.columnName, record.state);
            return values;
        }
    }

    public static final CacheTable CACHE = new CacheTable();
    public static final CloudAlbumTable CLOUD_ALBUM = new CloudAlbumTable();

    private Contract() {
    }
}
