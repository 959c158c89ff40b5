// Stand-in for SnappyDB (com.snappydb:snappydb-lib, a key/value store on a native LevelDB that
// cannot load on the JVM): the builder that opens a store in a folder.
package com.snappydb;

import android.content.Context;

import com.snappydb.internal.DBImpl;

import java.io.File;

public class SnappyDB {

    public static class Builder {

        private final Context context;
        private String directory;
        private String name = "snappydb";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Opens (or creates) the store named name in the directory, the app's files folder when
         * none is given.
         */
        public DB build() throws SnappydbException {
            String folder = directory != null ? directory : context.getFilesDir().getAbsolutePath();
            return new DBImpl(new File(folder, name));
        }
    }
}
