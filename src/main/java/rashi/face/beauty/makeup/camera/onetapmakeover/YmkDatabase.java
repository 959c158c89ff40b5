/*
 * Acts as a static front for one shared database helper instance. Opening, closing and exporting
 * all take a single lock so that they cannot interleave. A failed open logs the helper status, the
 * version history and the free space on the data partition, then returns null instead of throwing.
 * A two-thread query executor and an RxJava scheduler built on it are also exposed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.DatabaseOpenHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SpaceLimitUnit;

public class YmkDatabase {

    /**
     * Guards open, close and export against one another; getDbFuture, queryString and
     * logDiagnostics do not take it.
     */
    private static final Object LOCK = new Object();
    /**
     * The same two named threads serve every user of both queryExecutor and scheduler.
     */
    public static final ExecutorService queryExecutor = Executors.newFixedThreadPool(2,
            NamedThreadFactory.withPrefix("QUERY_EXECUTOR"));
    public static final Scheduler scheduler = Schedulers.from(queryExecutor);

    /**
     * Callers must handle null, because any Throwable from opening, Errors included, is logged and
     * swallowed; getWritableDb behaves the same way.
     */
    public static SQLiteDatabase getReadableDb() {
        synchronized (LOCK) {
            try {
                return DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE.getReadableDatabase();
            } catch (Throwable ex) {
                logDiagnostics();
                Log.e("YMKDatabase", "getReadableDatabase()", ex);
            }
        }

        return null;
    }

    public static SQLiteDatabase getWritableDb() {
        synchronized (LOCK) {
            try {
                return DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE.getWritableDatabase();
            } catch (Throwable ex) {
                logDiagnostics();
                Log.e("YMKDatabase", "getWritableDatabase()", ex);
            }
        }

        return null;
    }

    public static ListenableFuture<SQLiteDatabase> getDbFuture() {
        return DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE.initAsync();
    }

    /**
     * close and markForRecreate run under the same lock, so no open can slip in between the two
     * steps.
     */
    public static void closeDb() {
        synchronized (LOCK) {
            DatabaseOpenHelper dbHelper = DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE;
            dbHelper.close();
            dbHelper.markForRecreate();
        }
    }

    public static void flushDb() {
        synchronized (LOCK) {
            DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE.exportToExternalStorage();
        }
    }

    public static String queryString(SQLiteDatabase db, String tableName) {
        return DatabaseOpenHelper.qualifyTableName(db, tableName);
    }

    public static void logDiagnostics() {
        DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE.logStatus();
        Log.d("YMKDatabase", "version histories: " + QuickLaunchPreferenceHelper.getVersionHistories());
        Log.d("YMKDatabase", "disk usable space: " + SpaceLimitUnit.getFreeSpace(Environment.getDataDirectory(), CapacityUnit.MBS) + " MB");
    }

}
