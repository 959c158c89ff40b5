/*
 * Describes each table once as an array of column objects, and builds from that array both the
 * CREATE TABLE statement and the list of column names a query asks for, so the two stay in step.
 * CacheTable keeps its four columns by name and turns a Cache model into ContentValues under those
 * same names. CACHE is the one table instance the code defines.
 */
package com.pf.common.database;

import android.content.ContentValues;

import com.renvivel.model.Cache;

/**
 * The tables of the common cache database (pfcommon.sqlite).
 */
public final class Contract {

    private Contract() {
    }

    /**
     * A column's name and its SQL type with any column constraint; type is read only while the
     * create statement is built.
     */
    public static final class Column {
        public final String columnName;
        final String type;

        Column(String columnName, String type) {
            this.columnName = columnName;
            this.type = type;
        }
    }

    public static class TABLE {
        public final String TABLE_NAME;
        public final String CREATE_TABLE_COMMAND;
        private final Column[] columns;

        TABLE(String tableName, String constraints, Column... columns) {
            TABLE_NAME = tableName;
            this.columns = columns;
            // IF NOT EXISTS makes the statement harmless to run again on a database that already
            // has the table.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            for (int i = 0; i < columns.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(columns[i].columnName).append(' ').append(columns[i].type);
            }
            // The constraints text follows the last column with no separator of its own, so a
            // non-empty one must begin with ", "; for CACHE this gives CREATE TABLE IF NOT EXISTS
            // Cache (CacheId TEXT NOT NULL, LastModified BIGINT, Type TEXT, Data TEXT, PRIMARY KEY
            // (CacheId));
            CREATE_TABLE_COMMAND = sql.append(constraints).append(");").toString();
        }

        /**
         * Builds a new array on each call, in the order the columns were passed to the
         * constructor.
         */
        public String[] getAllColumns() {
            String[] names = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                names[i] = columns[i].columnName;
            }
            return names;
        }
    }

    /**
     * Cached server answers: one row per cache id, the answer's text in data, and when it was
     * stored (epoch milliseconds) in lastModified.
     */
    public static final class CacheTable extends TABLE {
        public final Column id;
        public final Column lastModified;
        public final Column type;
        public final Column data;

        CacheTable(Column id, Column lastModified, Column type, Column data) {
            super("Cache", ", PRIMARY KEY (" + id.columnName + ")", id, lastModified, type, data);
            this.id = id;
            this.lastModified = lastModified;
            this.type = type;
            this.data = data;
        }

        public ContentValues toContentValues(Cache cache) {
            ContentValues values = new ContentValues();
            values.put(id.columnName, cache.id);
            // A Cache with no lastModified is stamped with the current time, so this method never
            // leaves that column null.
            values.put(lastModified.columnName, cache.lastModified != null ? cache.lastModified.getTime() : System.currentTimeMillis());
            values.put(type.columnName, cache.type);
            values.put(data.columnName, cache.data);
            return values;
        }
    }

    public static final CacheTable CACHE = new CacheTable(
            new Column("CacheId", "TEXT NOT NULL"),
            new Column("LastModified", "BIGINT"),
            new Column("Type", "TEXT"),
            new Column("Data", "TEXT"));
}
