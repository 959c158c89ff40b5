/*
 * Manages three SQLite databases: a BuiltIn file copied from packaged assets, a Live file whose
 * schema is built from the Contract tables, and an unnamed in-memory Union database that attaches
 * both and exposes each contract table as a temp view of Live rows followed by BuiltIn rows. The
 * shared base wraps the SQLiteOpenHelper lifecycle: create and upgrade run in one transaction and
 * report their timings, every open calls constructData, and the readable and writable getters
 * retry once after resetForRecovery. initAsync caches one future per helper under initLock.
 * Union's future runs on the AsyncTask pool, moves old live files into place, then opens itself,
 * and that open blocks on both sub-helpers' futures. Failures surface as SQLiteException
 * subclasses that post themselves to the main thread when constructed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.ApkAssets;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.FutureUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.Toasts;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.TemplateConsts;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.TransactionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;

/**
 * Base helper with three implementations: Union (in-memory, attaches the other two), BuiltIn
 * (copied from assets) and Live.
 */
public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Also used as the preferences name for statusLog.
     */
    private static final String TAG = "database.ymk." + DatabaseOpenHelper.class.getSimpleName();
    private static final PreferencesWrapper statusLog = new PreferencesWrapper(TAG);
    /**
     * Read once at class load. Every helper starts with forceUpgradeFailure set to this value, but
     * Union clears it in its constructor.
     */
    private static final boolean testUpgradeFailed = TestConfigHelper.getInstance().isTestUpgradeFailed();
    /**
     * Guards creation of initTask, so concurrent initAsync callers share one future.
     */
    protected final Object initLock = new Object();
    protected boolean forceUpgradeFailure = testUpgradeFailed;
    /**
     * Set by onCreate and markForRecreate and never cleared. onOpen uses it to tolerate
     * construction errors, and Union reads the Live helper's value to decide whether to import
     * downloaded templates.
     */
    protected boolean isNewCreate;
    /**
     * Starts true so that opening an existing file reports success. onCreate clears it and sets it
     * back only when the schema transaction ends without throwing.
     */
    private boolean isCreateSuccess = true;
    private boolean isOpenSuccess;
    /**
     * Built up by appendDbStatus and held only in memory.
     */
    private String dbStatus;
    protected ListenableFutureTask<SQLiteDatabase> initTask;
    /**
     * Only ever set, never reset, so each helper gets a single recovery attempt for its whole
     * lifetime, shared by both database getters.
     */
    private boolean retried;

    private DatabaseOpenHelper(Context context, String name, DatabaseErrorHandler errorHandler) {
        // Passes a null cursor factory. The packed version (1 << 16) | 24 = 65560 is compared with
        // the file's stored version to choose onCreate, onUpgrade or onDowngrade.
        super(context, name, null, packVersion(1, 24), errorHandler);
        Log.i(TAG, "TEST_UPGRADE_FAILED = " + testUpgradeFailed);
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave methods that don't declare it.
     * Callers write throw sneakyThrow(e) so the compiler sees a terminal statement, although the
     * method itself always throws.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // major version in the high 16 bits, minor in the low 16 bits
    static int packVersion(int major, int minor) {
        // For example, major 1 and minor 24 give 65536 | 24 = 65560. The minor part must lie in
        // 0..65535, or it spills into the major bits.
        return (major << 16) | minor;
    }

    /**
     * Runs every upgrade step whose version lies in (oldVersion, newVersion] in one transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading database from version " + oldVersion + " to " + newVersion +
                        ", which will destroy all old data");
        long startTimeMills = System.currentTimeMillis();
        long endTimeMills;

        db.beginTransaction();
        long beginTimeMills = System.currentTimeMillis();
        Log.i(TAG, "updating schema begin transaction");
        try {
            // Walks the whole step list in its own order, so that order decides the order in which
            // matching steps are applied.
            for (DatabaseUpgradeHelper.UpgradeStep upgradeStep : DatabaseUpgradeHelper.getUpgradeSteps()) {
                int targetVersion = upgradeStep.getVersion();
                // For example, old 65558 (1.22) and new 65560 (1.24) run the steps tagged 65559
                // and 65560 and skip 65558, which is already applied.
                if (targetVersion > oldVersion && targetVersion <= newVersion) {
                    upgradeStep.upgrade(db);
                }
            }
            db.setTransactionSuccessful();
        } catch(Throwable e) {
            throw new DBUpgradeException(e);
        } finally {
            Log.i(TAG, "updating schema end transaction");
            endTimeMills = System.currentTimeMillis();
            // Taken before endTransaction, so it excludes commit or rollback time; transactionCost
            // includes it.
            long beginTransactionCost = endTimeMills - beginTimeMills;
            db.endTransaction();
            long transactionCost = System.currentTimeMillis() - startTimeMills;
            // Timings are sent as strings, and they are sent even when the upgrade throws.
            YMKDbTransaction trans = new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, "" + startTimeMills, "" + transactionCost, "" + beginTimeMills, "" + beginTransactionCost);
            trans.send();
        }
        Log.i(TAG, "Upgrading done.");
    }

    /**
     * 使用 downgrade 時, 會刪除既有的 database.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Removes the main file along with its journal, WAL, shm and super-journal side files
        // through deleteDatabaseFiles.
        deleteDatabaseFile();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stays true for the rest of this helper's life, which makes onOpen only log constructData
        // errors instead of rethrowing them.
        isNewCreate = true;
        // Cleared before any work. If createSchema throws, the exception propagates after the
        // finally block and the flag stays false until a later create succeeds.
        isCreateSuccess = false;
        DebugTrace.TraceSection section = DebugTrace.begin(TAG, " - DatabaseOpenHelper - onCreate - " + this.getDatabaseName());
        DebugTrace.TraceSection beginTransaction = DebugTrace.begin(TAG, " - DatabaseOpenHelper db.beginTransaction");
        long startTimeMills = System.currentTimeMillis();
        db.beginTransaction();
        long beginTimeMills = System.currentTimeMillis();
        // Closed right after beginTransaction returns, so this trace section measures only the
        // wait to begin.
        beginTransaction.close();
        try {
            Log.i(TAG, "database " + getDisplayName() + " creating schema");
            DebugTrace.TraceSection createSchemaSection = DebugTrace.begin(TAG, " - DatabaseOpenHelper createSchema");
            createSchema(db);
            createSchemaSection.close();

            DebugTrace.TraceSection setTransSuccess = DebugTrace.begin(TAG, " - DatabaseOpenHelper db.setTransactionSuccessful");
            db.setTransactionSuccessful();
            setTransSuccess.close();
        } finally {
            Log.i(TAG, "end transaction");
            DebugTrace.TraceSection endTransaction = DebugTrace.begin(TAG, " - DatabaseOpenHelper db.endTransaction");
            // Covers the span from begin up to just before endTransaction.
            long beginTransactionCost = System.currentTimeMillis() - beginTimeMills;
            db.endTransaction();
            long transactionCost = System.currentTimeMillis() - startTimeMills;
            endTransaction.close();
            YMKDbTransaction trans = new YMKDbTransaction(YMKDbTransaction.Source.ON_CREATE, "" + startTimeMills, "" + transactionCost, "" + beginTimeMills, "" + beginTransactionCost);
            trans.send();
        }
        section.close();
        isCreateSuccess = true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DebugTrace.TraceSection section = DebugTrace.begin(TAG, " - DatabaseOpenHelper - onOpen - " + this.getDatabaseName());
        Log.i(TAG, "Open database: "+getDisplayName());
        DebugTrace.TraceSection ss = DebugTrace.begin(TAG, " - onOpen - super.onOpen");
        super.onOpen(db);
        ss.close();
        try {
            DebugTrace.TraceSection ss2 = DebugTrace.begin(TAG, " - onOpen - constructData");
            // Runs on every open, including the open that follows onCreate. Union attaches its
            // sub-databases and fills data here.
            constructData(db);
            ss2.close();
            isOpenSuccess = true;
        } catch (DataConstructException e) {
            Log.e(TAG, "constructData failed", e);
            throw e;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
            if (!isNewCreate)
                throw new DataConstructException(e);
        }
        section.close();
    }

    // prefixes the live schema when both BuiltIn and Live are attached
    public static String qualifyTableName(SQLiteDatabase db, String tableName) {
        // When both aliases are attached, a bare name resolves to Union's temp view that combines
        // both sources, so this prefix targets the Live copy. For example, table X becomes
        // 'Live'.X.
        return isUnionAttached(db) ? "'Live'." + tableName : tableName;
    }

    private static boolean isUnionAttached(SQLiteDatabase db) {
        // getAttachedDbs yields (alias, path) pairs; only the aliases are collected.
        Collection<String> aliases = new ArrayList<>();
        for (Pair<String, String> pair : db.getAttachedDbs()) {
            aliases.add(pair.first);
        }
        return aliases.contains("BuiltIn") && aliases.contains("Live");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Holding the helper's monitor serializes these getters with SQLiteOpenHelper's own
        // synchronized methods and protects the retried flag.
        synchronized (this) {
            try {
            // The test flag makes the first call fail like an upgrade. Each recovery path clears
            // it through markForRecreate, or Union's constructor clears it, so the retry can
            // succeed.
            if(forceUpgradeFailure) {
                throw new DBUpgradeException(new Throwable("test upgrade failed!"));
            }
            return super.getReadableDatabase();
            } catch(Throwable e) {
                // The helper is closed before recovery so that files can be deleted and reopened
                // from scratch.
                close();
                if (retried) {
                    Log.wtf(TAG, "Database " +getDisplayName() +" still failed to open or create even have a retry.", e);
                    // Once recovery has already been spent, the original throwable is rethrown as
                    // is, even if it is checked.
                    throw sneakyThrow(e);
                } else {
                    retried = true;
                    Log.e(TAG, "getReadableDatabase 1st time error", e);
                }
                // Live deletes its files, BuiltIn deletes them and re-imports from assets, and
                // Union does nothing before reopening.
                resetForRecovery();
                try {
                    return super.getReadableDatabase();
                } catch(Throwable e2) {
                    close();
                    Log.e(TAG, "getReadableDatabase 2nd time error", e2);
                    // A second failure propagates, and since retried stays true, later calls get
                    // no further recovery.
                    throw Exceptions.propagate(e2);
                }
            }
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Same flow as the readable getter, using the same retried flag.
        synchronized (this) {
            try {
            if(forceUpgradeFailure) {
                throw new DBUpgradeException(new Throwable("test upgrade failed!"));
            }
            return super.getWritableDatabase();
            } catch(Throwable e) {
                close();
                if (retried) {
                    Log.wtf(TAG, "Database " +getDisplayName() +"still failed to open or create even have a retry.", e);
                    throw sneakyThrow(e);
                } else {
                    retried = true;
                    Log.e(TAG, "getWritableDatabase 1st time error", e);
                }
                resetForRecovery();
                try {
                    return super.getWritableDatabase();
                } catch(Throwable e2) {
                    close();
                    Log.e(TAG, "getWritableDatabase 2nd time error", e2);
                    throw Exceptions.propagate(e2);
                }
            }
        }
    }

    /**
     * Used in logs and as the status key. Live and BuiltIn return the alias under which Union
     * attaches them.
     */
    abstract String getDisplayName();

    /**
     * Called inside onCreate's transaction, so a throw rolls back a partial schema.
     */
    abstract void createSchema(SQLiteDatabase db);

    /**
     * Called from onOpen after every open. Throwing DataConstructException fails the open.
     */
    abstract void constructData(SQLiteDatabase db);

    /**
     * Called once, after the first failed open and after close, just before the single retry.
     */
    abstract void resetForRecovery();

    public ListenableFuture<SQLiteDatabase> initAsync() {
        // The first caller creates and runs the task. Later callers receive the same future,
        // including a failed one, because the future stays cached.
        synchronized (initLock) {
            if (initTask == null) {
                initTask = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                    @Override
                    public SQLiteDatabase call() throws Exception {
                        SQLiteDatabase db = getWritableDatabase();
                        appendDbStatus();
                        return db;
                    }
                });
                // Runs on the calling thread, so the future is already done when returned.
                // Exceptions are captured in the future rather than thrown here.
                initTask.run(); // 將 getWritableDatabase 的工作照跑完, 恰 return db.
            }
            return initTask;
        }
    }

    /**
     * Appends a JSON entry (count, isNewCreate, isCreateSuccess, isOpenSuccess) to dbStatus,
     * entries separated by "===".
     */
    protected void appendDbStatus() {
        // Used only as the preferences key in the catch block.
        String tag = getDisplayName();
        try {
            String dbStatus = this.dbStatus;
            String[] statuses;
            // Entries are separated by "===", and the last entry is the most recent.
            if(!TextUtils.isEmpty(dbStatus)) {
                statuses = dbStatus.split("===");
            } else {
                statuses = new String[0];
            }
            JSONObject obj;
            if(statuses.length>0) {
                // Continues from the latest entry's fields. If that entry is not valid JSON, the
                // catch block runs.
                obj = new JSONObject(statuses[statuses.length - 1]);
            } else {
                obj = new JSONObject();
            }
            int count = 0;
            // The count is stored as a string: "2" is parsed and becomes 3. A parse failure also
            // lands in the catch block.
            if(!TextUtils.isEmpty(obj.optString("count"))) {
                count = Integer.parseInt(obj.optString("count"));
            }
            count++;
            obj.put("count", "" + count);
            obj.put("isNewCreate", "" + isNewCreate);
            obj.put("isCreateSuccess", "" + isCreateSuccess);
            obj.put("isOpenSuccess", "" + isOpenSuccess);
            // For example, after two calls the value is {"count":"1",...}==={"count":"2",...}.
            dbStatus = !TextUtils.isEmpty(dbStatus) ? dbStatus + "===" + obj : obj.toString();
            this.dbStatus = dbStatus;
        } catch(Throwable e) {
            // On failure, dbStatus is left unchanged and an empty string is written to preferences
            // under the display name.
            statusLog.putString(tag, "");
            Log.e(TAG, "addDBStatus()", e);
        }
    }

    private void logDbStatus() {
        String tag = getDisplayName();
        Log.d(TAG, tag+" Database status: "+dbStatus);
    }

    private void logTableStatus2() {
        String tag = getDisplayName();
        try {
            // Calling the getter may itself trigger create, upgrade or recovery.
            SQLiteDatabase db = getReadableDatabase();
            String info = "";
            for(String table : CursorUtils.getTableNames(db)) {
                String curText = table+" count(*): "+ CursorUtils.getRowCount(db, table);
                // Builds text like "A count(*): 3, B count(*): 0", with a separator only between
                // entries.
                info = info + (TextUtils.isEmpty(info) ? "" : ", ") + curText;
            }
            Log.d(TAG, tag + " Table status: " + info);
        } catch(Throwable e) {
            Log.e(TAG, "logTableStatus()", e);
        }
    }

    public void logStatus() {
        logDbStatus();
        logTableStatus2();
    }

    protected File getDatabaseFile() {
        // Resolves this helper's name inside the app's database directory.
        return Globals.getInstance().getDatabasePath(this.getDatabaseName());
    }

    void deleteDatabaseFile() {
        File dbFile = getDatabaseFile();
        Log.i(TAG, "Delete " +getDisplayName() +" database file!");
        deleteDatabaseFiles(dbFile);
    }

    private static boolean isTemplateVersionMismatch() {
        // importBuiltInDatabaseFile stores this same parsed constant after a full copy.
        // markForRecreate and the corruption handler store 0, so any other stored value means a
        // completed import for this constant is missing.
        int dbVersion = TemplateConsts.parseInt("54900");
        return QuickLaunchPreferenceHelper.getBuiltInDatabaseVersion() != dbVersion;
    }

    public static boolean isRebuildNeeded() {
        // A rebuild is needed when either the stored version mismatches or the template code
        // reports that an update is needed.
        return isTemplateVersionMismatch() || TemplateUtils.isTemplateUpdateNeeded();
    }

    static boolean deleteDatabaseFiles(File database) {
        if (database == null) {
            throw new IllegalArgumentException("file must not be null");
        } else {
            boolean deleted = false;
            // Non-short-circuit |= attempts every deletion. The result is true if any file was
            // removed, and false when none existed.
            deleted |= database.delete();
            deleted |= (new File(database.getPath() + "-journal")).delete();
            deleted |= (new File(database.getPath() + "-shm")).delete();
            deleted |= (new File(database.getPath() + "-wal")).delete();
            File databaseParent = database.getParentFile();
            if (databaseParent != null) {
                // SQLite names super-journal files after the database with a "-mj" prefix followed
                // by a suffix, so they are matched by prefix.
                final String prefix = database.getName() + "-mj";
                File[] files = databaseParent.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().startsWith(prefix);
                    }
                });
                // listFiles returns null when the parent isn't a directory or can't be read.
                if (files != null) {
                    for (File file : files) {
                        deleted |= file.delete();
                    }
                }
            }
            return deleted;
        }
    }

    public void exportDatabase(File parentFile) {
        SQLiteDatabase db = getWritableDatabase();
        // Opening writable may create, upgrade or recover the file first. VACUUM then rebuilds it
        // compactly before the byte copy.
        db.execSQL("VACUUM");
        InputStream input = null;
        OutputStream output = null;

        try {
            File oldDatabaseFile = Globals.getInstance().getDatabasePath(this.getDatabaseName());
            if (!oldDatabaseFile.exists()) {
                return;
            }
            // Keeps the same file name in the target directory, replacing any existing file there.
            File newDatabaseFile = new File(parentFile, oldDatabaseFile.getName());
            input = new FileInputStream(oldDatabaseFile);
            output = new FileOutputStream(newDatabaseFile);
            IO.copy(input, output);
        } catch (Throwable t) {
            // Failures are only logged; the caller gets no exception.
            Log.e(TAG, "Can't export databases", t);
        } finally {
            IO.closeQuietly(input, output);
        }

    }

    public void exportToExternalStorage() {
        exportDatabase(Environment.getExternalStorageDirectory());
    }

    public void markForRecreate() {
        // Clearing the test flag keeps the reopen after deletion from failing again. Setting
        // isNewCreate makes Union import downloaded templates for a recreated Live database.
        forceUpgradeFailure = false;
        isNewCreate = true;
        deleteDatabaseFile();
    }

    /**
     * Unnamed in-memory helper that owns the BuiltIn and Live helpers. On each open it waits for
     * both, attaches them, builds temp views and populates template data.
     */
    public static class UnionDatabaseOpenHelper extends DatabaseOpenHelper {
        /**
         * Built in the static initializer on first access to the class. Construction opens
         * nothing.
         */
        public static final UnionDatabaseOpenHelper INSTANCE;
        /**
         * Set by migrateLiveData2 before Union's open and read later by populateData.
         */
        boolean migrated;
        final BuiltInDatabaseOpenHelper builtIn;
        final LiveDatabaseOpenHelper live;

        static {
            DebugTrace.TraceSection section = DebugTrace.begin(TAG, " - construct Union INSTANCE");
            INSTANCE = new UnionDatabaseOpenHelper(Globals.getInstance());
            section.close();
        }

        UnionDatabaseOpenHelper(Context context) {
            // no name: in-memory database
            super(context, null, null);
            builtIn = new BuiltInDatabaseOpenHelper(context);
            live = new LiveDatabaseOpenHelper(context);
            // Union never takes the test failure path. isNewCreate is true so that onOpen only
            // logs non-integrity construction errors.
            forceUpgradeFailure = false;
            isNewCreate = true;
        }

        @Override
        String getDisplayName() {
            return "Union";
        }

        @Override
        void constructData(SQLiteDatabase db) {
            // wait for built-in and live databases
            try {
                // Blocks until both sub-helpers' futures finish. An integrity failure arriving
                // here is wrapped so that onOpen rethrows it; other failures reach onOpen's
                // general catch, which only logs them for Union.
                waitForSubDatabases();
            } catch(DBNotIntegrityException e) {
                throw new DataConstructException(e);
            }

            // attach db
            attachDatabase(db, BuiltInDatabaseOpenHelper.DATABASE_NAME, BuiltInDatabaseOpenHelper.DATABASE_DISPLAY_NAME);
            // The aliases must match the names used by isUnionAttached and buildSelectQuery.
            attachDatabase(db, LiveDatabaseOpenHelper.DATABASE_NAME, LiveDatabaseOpenHelper.DATABASE_DISPLAY_NAME);

            // create temp view after attach db
            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                // Creates one view per contract table under the table's own name. Views live in
                // the temp schema, so bare names resolve to them.
                createTempView(db, table.tableName);
            }

            // All data population runs in one transaction, tagged CONSTRUCT_DATA for timing
            // reports.
            TransactionHelper.runInTransaction(db, new Runnable() {
                @Override
                public void run() {
                    populateData(db);
                }
            }, YMKDbTransaction.Source.CONSTRUCT_DATA);
        }

        void populateData(SQLiteDatabase db) {
            // Templates are prepared first and then updated only when the assets changed or an
            // update is needed.
            TemplateUtils.prepareTemplates(db);

            if (TemplateUtils.isAssetsUpdated() || TemplateUtils.isTemplateUpdateNeeded()) {
                TemplateUtils.updateTemplates(db);
            }

            // Runs only when old live files were moved into place during this init.
            if (migrated) {
                refreshPanelData(db);
            }

            // A freshly created Live database is filled from the "makeup" subfolder of the
            // download folder.
            if(live.isNewCreate) {
                PanelDataCenter.importTemplates(db, DownloadFolderHelper.getDownloadFolder()+"/makeup");
            }
        }

        void waitForSubDatabases() {
            // BuiltIn goes first. Its initAsync runs the asset check and import on this thread
            // before Live is opened.
            FutureUtils.getUnchecked(builtIn.initAsync());
            FutureUtils.getUnchecked(live.initAsync());
        }

        static void refreshPanelData(SQLiteDatabase db) {
            // Records are taken as a snapshot before the reload. Afterward, only records whose
            // pattern and palette still exist are written back; the others are left untouched.
            List<PatternRecord> records = PanelRecordStore.queryAll(db);
            PanelDataCenter.reload(db);

            for (PatternRecord record : records) {
                if (PanelDataCenter.hasPattern(record.getPatternGuid()) && PanelDataCenter.hasColorPalette(record.getPaletteGuid())) {
                    PanelRecordStore.update(db, record);
                }
            }
        }

        @Override
        public ListenableFuture<SQLiteDatabase> initAsync() {
            synchronized (initLock) {
                if(initTask == null) {
                    // Unlike the base version, this task is submitted to the AsyncTask thread
                    // pool, so callers get a pending future immediately.
                    initTask = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                        @Override
                        public SQLiteDatabase call() throws Exception {
                            DebugTrace.TraceSection section = DebugTrace.begin(TAG, " - Database - DatabaseOpenHelper.Union.INSTANCE.initData");
                            // Must run before the open, because opening Union opens Live through
                            // waitForSubDatabases, which would create a new Live file and make the
                            // migration skip.
                            migrateLiveData2();
                            SQLiteDatabase ret = getWritableDatabase();
                            section.close();
                            appendDbStatus();

                            return ret;
                        }

                        // moves the old live database files to the live database name if not yet present
                        void migrateLiveData2() {

                            // The old file name for live data, resolved in the app's database
                            // directory.
                            File oldDatabase = getDatabaseFile("youmakeup.sqlite");
                            // Migration happens only when the old file exists and no Live file
                            // does, so an existing Live database is never overwritten.
                            migrated = oldDatabase.exists() && !live.getDatabaseFile().exists();
                            if(!migrated) {
                                return;
                            }
                            // Side files are moved first and the main file last; the empty
                            // extension stands for the main file.
                            List<String> extensions = Arrays.asList("-journal", "-wal", "-shm", "");
                            try {
                                for (String extension : extensions) {
                                    // This local shadows the field. A missing source file counts
                                    // as success.
                                    boolean migrated = migrateFile("youmakeup.sqlite" + extension, live.getDatabaseName() + extension);
                                    if (!migrated) {
                                        // A failed rename aborts the loop and goes to the cleanup
                                        // path.
                                        throw new IOException();
                                    }
                                }
                                Log.d(TAG, "migrateLiveData() OK");
                            } catch (Throwable e) {
                                Log.wtf(TAG, "migrateLiveData() fail", e);
                                // Deletes all four kinds of file under both names, so Live is
                                // later created fresh. The migrated field stays true in this case.
                                for (String extension : extensions) {
                                    getDatabaseFile("youmakeup.sqlite" + extension)
                                            .delete();
                                    getDatabaseFile(live.getDatabaseName() + extension).delete();
                                }
                            }
                        }

                        boolean migrateFile(String from, String to) {
                            File src = getDatabaseFile(from);
                            if (!src.exists()) {
                                // Returning true here keeps absent side files from aborting the
                                // migration.
                                return true;
                            }
                            File dest = getDatabaseFile(to);
                            // renameTo reports failure by returning false, not by throwing.
                            return src.renameTo(dest);
                        }

                        File getDatabaseFile(String name) {
                            return Globals.getInstance().getDatabasePath(name);
                        }

                    });

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(initTask);
                }
                return initTask;
            }
        }

        @Override
        public void exportToExternalStorage() {
            // Union is in-memory and has no file of its own, so only the two sub-databases are
            // exported.
            builtIn.exportToExternalStorage();
            live.exportToExternalStorage();
        }

        @Override
        public void close() {
            // The sub-helpers are closed before Union's own connection.
            builtIn.close();
            live.close();
            super.close();
        }

        @Override
        public void markForRecreate() {
            // Only Live is recreated; the BuiltIn helper and Union's own flags are left alone.
            live.markForRecreate();
        }

        @Override
        public void logStatus() {
            builtIn.logStatus();
            live.logStatus();
            super.logStatus();
        }

        public DatabaseOpenHelper getLiveDatabaseOpenHelper() {
            return live;
        }

        private static void attachDatabase(SQLiteDatabase db, String filename, String dbName) {
            // The file path is single-quoted in the SQL, and the alias becomes the schema name
            // used later as 'alias'.'table'.
            db.execSQL("ATTACH DATABASE '" + Globals.getInstance().getDatabasePath(filename) + "' AS '"
                    + dbName + "'");
        }

        private static void createTempView(SQLiteDatabase db, String tableName) {
            StringBuilder builder = new StringBuilder();
            // For table T this yields: CREATE TEMP VIEW 'T' AS SELECT * FROM 'Live'.'T' UNION ALL
            // SELECT * FROM 'BuiltIn'.'T'. Live rows come first and duplicate rows are kept.
            builder.append("CREATE TEMP VIEW '").append(tableName).append("' AS ").append(buildSelectQuery("Live", tableName)).append(" UNION ALL ").append(buildSelectQuery("BuiltIn", tableName));
            db.execSQL(builder.toString());
        }

        private static String buildSelectQuery(String databaseName, String tableName) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM '").append(databaseName).append("'.'").append(tableName).append("'");
            return builder.toString();
        }

        /**
         * The in-memory database needs no tables; its views are created in constructData after
         * attaching.
         */
        void createSchema(SQLiteDatabase db) {}

        /**
         * There are no files to reset, so the retry simply reopens.
         */
        void resetForRecovery() {
        }
    }

    /**
     * Helper for the Live file. It creates the contract schema on first open and checks integrity
     * on every open.
     */
    private static final class LiveDatabaseOpenHelper extends DatabaseOpenHelper {

        private static final String DATABASE_NAME = "youcammakeup-live.sqlite";
        private static final String DATABASE_DISPLAY_NAME = "Live";
        /**
         * Test hook that fails only the first integrity check.
         */
        private boolean forceIntegrityFailure;

        LiveDatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null);
            forceIntegrityFailure = TestConfigHelper.getInstance().getTestDbIntegrity() == TestConfigHelper.DBIntegrity.LIVE;
        }

        void createSchema(SQLiteDatabase db) {
            // Runs every contract table's CREATE statement and then its index statements, in enum
            // order, inside onCreate's transaction.
            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                db.execSQL(table.createTableCommand);
                for (String indexCommand : table.createIndexCommand) {
                    db.execSQL(indexCommand);
                }
            }
        }

        void resetForRecovery() {
            // Deletes the Live files so the retry creates an empty schema; any data in the old
            // file is lost.
            markForRecreate();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // The base onOpen runs constructData, which is empty here, and only then is integrity
            // checked.
            super.onOpen(db);
            if(forceIntegrityFailure) {
                forceIntegrityFailure = false;
                throw new DBNotIntegrityException();
            }

            // A failed check throws, which fails the open and leads into getWritableDatabase's
            // one-time recovery. On the retry the test flag is already cleared.
            boolean ok = db.isDatabaseIntegrityOk();
            if(!ok) {
                throw new DBNotIntegrityException();
            }
        }

        @Override
        String getDisplayName() {
            return DATABASE_DISPLAY_NAME;
        }

        @Override
        void constructData(SQLiteDatabase db) {
        }

    }

    /**
     * Helper for the BuiltIn file. It copies the database from assets when the file is missing or
     * outdated and checks integrity on every open.
     */
    private static final class BuiltInDatabaseOpenHelper extends DatabaseOpenHelper {

        private static final String DATABASE_NAME = "youcammakeup.sqlite";
        private static final String DATABASE_DISPLAY_NAME = "BuiltIn";
        private boolean forceIntegrityFailure;

        static void importBuiltInDatabase() {
            importBuiltInDatabaseFile();
        }

        BuiltInDatabaseOpenHelper(Context context) {
            // On corruption, the default handler deletes the file. The version is then zeroed and
            // the asset copy re-imported, so the next open finds a fresh file.
            super(context, DATABASE_NAME, new DatabaseErrorHandler() {
                private final DatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    defaultHandler.onCorruption(dbObj);
                    QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
                    importBuiltInDatabase();
                }
            });
            forceIntegrityFailure = TestConfigHelper.getInstance().getTestDbIntegrity() == TestConfigHelper.DBIntegrity.BUILT_IN;
        }

        @Override
        public ListenableFuture<SQLiteDatabase> initAsync() {
            // Each call reruns this check and any import on the calling thread; only the base open
            // task is shared between calls.
            ListenableFutureTask<Void> ensureBuiltIn = ListenableFutureTask.create(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    boolean globalDatabaseFileExists = getDatabaseFile().exists();
                    // A missing file, a template version mismatch or a needed template update
                    // reimports from assets. Changed assets alone delete the file, zero the
                    // version and reimport it through resetForRecovery.
                    if(!globalDatabaseFileExists || isRebuildNeeded()) {
                        importBuiltInDatabase();
                    } else if(TemplateUtils.isAssetsUpdated()) {
                        resetForRecovery();
                    }
                    return null;
                }
            });
            // Runs inline, so the file is in place before the base open is chained.
            ensureBuiltIn.run();
            ListenableFuture combined = ChainableFuture.wrap(ensureBuiltIn).transformAsync(new AsyncFunction<Object, Object>() {
                @Override
                public ListenableFuture apply(Object input) throws Exception {
                    return initBase2();
                }
                private ListenableFuture<SQLiteDatabase> initBase2() {
                    // Calls the base initAsync, which caches the open task; the chained future
                    // resolves with that task's database.
                    return BuiltInDatabaseOpenHelper.super.initAsync();
                }
            });
            return combined;
        }

        @Override
        public void markForRecreate() {

            super.markForRecreate();
            // Zeroing the version makes isRebuildNeeded report a mismatch, so the next initAsync
            // re-imports the file.
            QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
        }

        /**
         * 將原有 database file 刪除, 並將 asset 中的 db 資料複製進去.
         * @see #markForRecreate()
         */
        void resetForRecovery() {
            markForRecreate();
            // markForRecreate has just deleted the files and zeroed the version; the copy restores
            // the file and records the version.
            importBuiltInDatabaseFile();
        }

        private static void importBuiltInDatabaseFile() {
            File targetPath = Globals.getInstance().getDatabasePath(BuiltInDatabaseOpenHelper.DATABASE_NAME);
            // Clears stale journal and WAL files so they are not applied to the fresh copy.
            deleteDatabaseFiles(targetPath);
            File targetFile = targetPath;
            targetFile.getParentFile().mkdirs();
            Log.i(TAG, "importBuiltinDatabaseFile Target: " + targetFile.getPath());
            final String importFile = "assets://makeup/".substring(9) + DATABASE_NAME;
            InputStream input = null;
            OutputStream output = null;
            try {
                input = ApkAssets.openAsset(Globals.getInstance(), importFile);
                output = new FileOutputStream(targetFile);
                FileUtils2.copyStream(input, output);
                // The version is recorded only after a complete copy; a failure leaves the
                // previous stored value.
                QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(TemplateConsts.parseInt("54900"));
            } catch(Throwable e) {
                // Propagated as an unchecked exception to whoever triggered the import.
                throw Exceptions.propagate(e);
            } finally {
                IO.closeQuietly(input, output);
            }
            Log.i(TAG, "copy default database successfully!");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if(forceIntegrityFailure) {
                forceIntegrityFailure = false;
                throw new DBNotIntegrityException();
            }

            // Same check as Live: a failure throws and sends the open into recovery, which for
            // BuiltIn re-imports from assets.
            boolean ok = db.isDatabaseIntegrityOk();
            if(!ok) {
                throw new DBNotIntegrityException();
            }
        }

        @Override
        String getDisplayName() {
            return DATABASE_DISPLAY_NAME;
        }

        void constructData(SQLiteDatabase db) {}

        void createSchema(SQLiteDatabase db) {}
    }

    // posts itself to the main thread on creation
    private static abstract class DBException extends SQLiteException implements Runnable {

        /**
         * Every construction posts run() to the main looper, whether or not the exception is ever
         * thrown.
         */
        DBException(String error) {
            super(error);
            new Handler(Looper.getMainLooper()).post(this);
        }

        DBException(String error, Throwable cause) {
            super(error, cause);
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    /**
     * Raised by the Live and BuiltIn opens; Union's constructData catches it and wraps it.
     */
    private static class DBNotIntegrityException extends DBException {

        DBNotIntegrityException() {
            super("Database isn't integrity!");
        }

        @Override
        public void run() {
        }
    }

    /**
     * Wraps any failure from onUpgrade, which rolls the upgrade transaction back.
     */
    private static class DBUpgradeException extends DBException {

        DBUpgradeException(Throwable cause) {
            super("Database table upgrade failed!", cause);
        }

        @Override
        public void run() {
            // Shows a toast only when the test upgrade flag is set.
            if(TestConfigHelper.getInstance().isTestUpgradeFailed()) {
                Toasts.showText("Database table upgrade failed!");
            }
        }
    }

    /**
     * Thrown from onOpen when constructData fails for an existing database, or when Union sees a
     * sub-database integrity failure.
     */
    private static class DataConstructException extends DBException {

        DataConstructException(Throwable cause) {
            super("Database data construct failed!", cause);
        }

        @Override
        public void run() {
            // The message names the integrity failure when that is the wrapped cause.
            Toasts.showText(getCause() instanceof DBNotIntegrityException
                    ? "Database data construct failed! Database isn't integrity!"
                    : "Database data construct failed!");
        }
    }
}
