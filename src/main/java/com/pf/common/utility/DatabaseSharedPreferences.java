/*
 * Provides a SharedPreferences-style store per name, backed by one SQLite table of key, text value
 * and type tag. Reads take a shared lock and overlay the in-memory pendingEdits map on the
 * database rows. An editor's commit moves its changes into pendingEdits under the write lock,
 * bumps version and queues a CommitCallable on the single-thread executor. That task writes the
 * batch in one transaction and then drops pendingEdits only if no later commit has bumped version.
 * While a clear is unwritten, the cleared flag makes reads ignore the database.
 */
package com.pf.common.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.concurrent.ThreadAsserts;
import com.pf.common.futures.FutureUtils;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * SharedPreferences stored in a SQLite key/value table. Edits are kept in memory
 * until a single background thread has written them to the database.
 */
public final class DatabaseSharedPreferences implements Preferences {
  /**
   * Holds one instance per name, built by the loader on first request, so every caller of a name
   * shares the same lock, pendingEdits and database helper.
   */
  private final static LoadingCache<String, DatabaseSharedPreferences> instances = CacheBuilder
      .newBuilder().build(new CacheLoader<String, DatabaseSharedPreferences>() {
        @Override
        public DatabaseSharedPreferences load(String name) throws Exception {
          return create(name);
        }

        public DatabaseSharedPreferences create(String name) {
          return new DatabaseSharedPreferences(name);
        }
      });

  /**
   * A single worker thread runs the queued writes of all instances one at a time, in submission
   * order.
   */
  private final static Executor executor = Executors
      .newSingleThreadExecutor(NamedThreadFactory.withName(DatabaseSharedPreferences.class
          .getSimpleName()));

  // Stored in pending edits to mark a key as removed.
  private final static Object removedMarker = new Object();

  /**
   * Fair lock guarding pendingEdits, version and cleared: every read takes the read lock, and
   * commitChanges and resetPending take the write lock.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
  private final Lock readLock = lock.readLock();
  private final Lock writeLock = lock.writeLock();

  /**
   * Committed values not yet known to be written, keyed by preference name; they take precedence
   * over database rows.
   */
  private final Map<String, Object> pendingEdits = new HashMap<>();

  private final DatabaseHelper dbHelper;
  /**
   * Incremented once per commit; each CommitCallable keeps the value it was queued with to decide
   * whether it is the latest write.
   */
  private long version;
  /**
   * True from a commit that called clear until its write, or a later one, finishes; meanwhile
   * database rows count as deleted even though the delete may not have run yet.
   */
  private boolean cleared;

  private DatabaseSharedPreferences(String name) {
    // The database file is named after the checked name and opened at schema version 1.
    dbHelper = new DatabaseHelper(PfCommon.getContext(), Preconditions2.checkKey(name));
  }

  public static DatabaseSharedPreferences getInstance(String name) {
    return instances.getUnchecked(name);
  }

  @Override
  public SharedPreferences.Editor edit() {
    // Returns a fresh editor on each call; its changes stay private to it until commit or apply.
    return newEditor();
  }

  @Override
  public final Map<String, ?> getAll() {
    // When a clear is pending, the result holds only the later edits; otherwise database rows are
    // overlaid. For example, with a row a=1 and pending edits a=removed, b=2, the result is {b=2}.
    ThreadAsserts.assertWorkerThread();

    readLock.lock();
    try {
      if (cleared) {
        Map<String, Object> result = new HashMap<String, Object>(pendingEdits);
        // Removes every entry whose value is the removal marker, leaving only real values.
        result.values().removeAll(Collections.singleton(removedMarker));
        return result;
      } else {
        Map<String, Object> result = new HashMap<>(dbHelper.getAll());
        for (Map.Entry<String, Object> entry : pendingEdits.entrySet()) {
          String key = entry.getKey();
          Object value = entry.getValue();
          if (value == removedMarker) {
            result.remove(key);
          } else {
            result.put(key, value);
          }
        }
        return result;
      }
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final String getString(String key, String defaultValue) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      // Lookup order shared by every typed getter: a pending clear hides the database, a pending
      // edit wins over the database, and a pending removal yields the default.
      if (cleared && !pendingEdits.containsKey(key)) return defaultValue;

      if (pendingEdits.containsKey(key)) {
        Object value = pendingEdits.get(key);
        return value != removedMarker ? (String) value : defaultValue;
      }
      // Only reached when no edit for the key is pending; the helper throws
      // DataTypeMismatchException if the row was stored with another type tag.
      return dbHelper.getString(key, defaultValue);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final Set<String> getStringSet(String key, Set<String> defaultValue) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      if (cleared && !pendingEdits.containsKey(key)) return defaultValue;

      if (pendingEdits.containsKey(key)) {
        Object value = pendingEdits.get(key);
        // Pending sets are the ImmutableSet copies made by the editor; sets from the database are
        // parsed from JSON.
        return value != removedMarker ? (Set<String>) value : defaultValue;
      }
      return dbHelper.getStringSet(key, defaultValue);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final int getInt(String key, int defaultValue) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      if (cleared && !pendingEdits.containsKey(key)) return defaultValue;

      if (pendingEdits.containsKey(key)) {
        Object value = pendingEdits.get(key);
        return value != removedMarker ? (Integer) value : defaultValue;
      }
      // A row stored by putLong has the tag long, so reading it here as int throws
      // DataTypeMismatchException rather than converting.
      return dbHelper.getInt(key, defaultValue);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final long getLong(String key, long defaultValue) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      if (cleared && !pendingEdits.containsKey(key)) return defaultValue;

      if (pendingEdits.containsKey(key)) {
        Object value = pendingEdits.get(key);
        return value != removedMarker ? (Long) value : defaultValue;
      }

      return dbHelper.getLong(key, defaultValue);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final float getFloat(String key, float defaultValue) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      if (cleared && !pendingEdits.containsKey(key)) return defaultValue;

      if (pendingEdits.containsKey(key)) {
        Object value = pendingEdits.get(key);
        return value != removedMarker ? (Float) value : defaultValue;
      }
      return dbHelper.getFloat(key, defaultValue);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final boolean getBoolean(String key, boolean defaultValue) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      if (cleared && !pendingEdits.containsKey(key)) return defaultValue;

      if (pendingEdits.containsKey(key)) {
        Object value = pendingEdits.get(key);
        return value != removedMarker ? (Boolean) value : defaultValue;
      }
      return dbHelper.getBoolean(key, defaultValue);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public final boolean contains(String key) {
    ThreadAsserts.assertWorkerThread();
    Preconditions2.checkKey(key);

    readLock.lock();
    try {
      if (cleared) {
        // While cleared, only a pending non-removal value counts; a key present in the database
        // alone reports false.
        return pendingEdits.containsKey(key) && pendingEdits.get(key) != removedMarker;
      }
      if (pendingEdits.containsKey(key)) return pendingEdits.get(key) != removedMarker;
      return dbHelper.containsKey(key);
    } finally {
      readLock.unlock();
    }
  }

  public final PreferencesEditor newEditor() {
    // Each editor has its own pending changes and its own lock, so separate editors never see each
    // other's uncommitted puts.
    return new EditorImpl();
  }

  @Override
  public final void registerOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener) {
    // Change listeners are not supported, and both registration methods throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public final void unregisterOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener) {
    throw new UnsupportedOperationException();
  }

  /**
   * Collects puts under its own editLock; nothing reaches readers until commitChanges moves the
   * batch into pendingEdits.
   */
  private final class EditorImpl implements PreferencesEditor {
    private final Object editLock = new Object();
    private final Map<String, Object> pendingChanges = new HashMap<>();

    private boolean clearRequested = false;

    public PreferencesEditor putString(String key, String value) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        // A null value is recorded as a removal, so putString(k, null) behaves like remove(k).
        pendingChanges.put(key, value == null ? removedMarker : value);
        return this;
      }
    }

    public PreferencesEditor putStringSet(String key, Set<String> values) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        // Copies the set so later changes to the caller's set do not alter the pending value; a
        // null set is recorded as a removal.
        pendingChanges.put(key, values != null ? ImmutableSet.copyOf(values) : removedMarker);
        return this;
      }
    }

    public PreferencesEditor putInt(String key, int value) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        pendingChanges.put(key, value);
        return this;
      }
    }

    public PreferencesEditor putLong(String key, long value) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        pendingChanges.put(key, value);
        return this;
      }
    }

    public PreferencesEditor putFloat(String key, float value) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        pendingChanges.put(key, value);
        return this;
      }
    }

    public PreferencesEditor putBoolean(String key, boolean value) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        pendingChanges.put(key, value);
        return this;
      }
    }

    public PreferencesEditor remove(String key) {
      Preconditions2.checkKey(key);
      synchronized (editLock) {
        pendingChanges.put(key, removedMarker);
        return this;
      }
    }

    /**
     * Only sets a flag. At commit the clear is applied before this editor's own changes, so
     * clear().putInt("a", 1) still leaves a=1.
     */
    public PreferencesEditor clear() {
      synchronized (editLock) {
        clearRequested = true;
        return this;
      }
    }

    @Override
    public boolean commit() {
      ThreadAsserts.assertWorkerThread();
      // Returns the Boolean produced by the queued write, which is false when any database step
      // failed or threw.
      return FutureUtils.getUnchecked(commitChanges());
    }

    @Override
    public void apply() {
      // Readers see the changes as soon as commitChanges returns, since they are already in
      // pendingEdits; the database write happens later.
      commitChanges();
    }

    // Moves the changes into the pending edits and schedules the database write.
    private ListenableFuture<Boolean> commitChanges() {
      boolean clear;
      Map<String, Object> edits;
      long originalVersion;

      writeLock.lock();
      try {
        synchronized (editLock) {
          clear = clearRequested;
          if (clearRequested) {
            pendingEdits.clear();
            cleared = true;
            clearRequested = false;
          }
          // Snapshots the changes so the editor can be reused at once; the same snapshot goes to
          // memory and to the background write.
          edits = ImmutableMap.copyOf(pendingChanges);
          pendingEdits.putAll(edits);
          pendingChanges.clear();
          // The value after incrementing identifies this commit for resetPending.
          originalVersion = ++version;
        }

        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(new CommitCallable(clear,
            edits, originalVersion));
        executor.execute(task);
        return task;
      } finally {
        writeLock.unlock();
      }
    }
  }

  /**
   * Carries one committed batch to the worker thread; call returns the Boolean from runCommit.
   */
  private final class CommitCallable implements Callable {
    private final boolean clearFirst;
    private final Map<String, Object> edits;
    private final long version;

    @Override
    public Object call() throws Exception {
      return runCommit();
    }

    CommitCallable(boolean clearFirst, Map<String, Object> edits, long version) {
      this.clearFirst = clearFirst;
      this.edits = edits;
      this.version = version;
    }

    /**
     * The outer transaction encloses the helper's own transactions on the same database. Android
     * rolls the whole transaction back if it is not marked successful, so a batch is written
     * completely or not at all. resetPending runs in finally, even when the write failed or threw.
     */
    public Boolean runCommit() {
      boolean committed = false;
      SQLiteDatabase database = dbHelper.getWritableDatabase();
      database.beginTransaction();
      try {
        if (applyEdits()) {
          database.setTransactionSuccessful();
          committed = true;
        }
      } catch (Throwable e) {
        Log.e(DatabaseSharedPreferences.class.getSimpleName(), "CommitCallable#call()", e);
      } finally {
        database.endTransaction();
        resetPending();
      }
      return committed;
    }

    private boolean applyEdits() {
      // The clear runs before the batch's edits, matching the order used in memory by
      // commitChanges.
      if (clearFirst && !dbHelper.clearAll()) return false;

      for (Map.Entry<String, Object> entry : edits.entrySet()) {
        // Stops at the first failing entry; returning false leaves the outer transaction unmarked,
        // so it rolls back.
        if (!applyEntry(dbHelper, entry)) return false;
      }
      return true;
    }

    private boolean applyEntry(DatabaseHelper database, Map.Entry<String, ?> entry) {
      String key = entry.getKey();
      Object value = entry.getValue();

      // EditorImpl stores only the removal marker, String, ImmutableSet, Integer, Long, Float and
      // Boolean, so the final throw is reached only by a value of any other type.
      if (value == removedMarker) {
        return database.removeKey(key);
      } else if (value instanceof String) {
        return database.putString(key, (String) value);
      } else if (value instanceof Set) {
        return database.putStringSet(key, (Set<String>) value);
      } else if (value instanceof Integer) {
        return database.putInt(key, (int) value);
      } else if (value instanceof Long) {
        return database.putLong(key, (long) value);
      } else if (value instanceof Float) {
        return database.putFloat(key, (float) value);
      } else if (value instanceof Boolean) {
        return database.putBoolean(key, (boolean) value);
      }
      throw new AssertionError();
    }

    // Drops the in-memory edits unless a newer commit has been made meanwhile.
    private void resetPending() {
      writeLock.lock();
      try {
        // Here version is this task's own field, compared with the outer instance's field under
        // the write lock. A mismatch means a newer commit is still queued, and its edits must stay
        // visible until it is written.
        if (version == DatabaseSharedPreferences.this.version) {
          pendingEdits.clear();
          cleared = false;
        }
      } finally {
        writeLock.unlock();
      }
    }
  }

  /**
   * Keeps one row per key, with the value as text and a type tag naming the putter that wrote it;
   * the schema is at version 1 and onUpgrade does nothing.
   */
  private static final class DatabaseHelper extends SQLiteOpenHelper {
    private static final Gson gson = new Gson();
    private static final Type setType = new TypeToken<Set<String>>() {}.getType();

    DatabaseHelper(Context context, String dbName) {
      super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE KeyValuePair(" + "KeyString TEXT PRIMARY KEY NOT NULL,"
          + "ValueString TEXT NOT NULL," + "ValueType TEXT NOT NULL);");
      db.execSQL("CREATE INDEX KeyStringIndex ON KeyValuePair(KeyString)");
    }

    private static final String[] allColumns = {"KeyString", "ValueString", "ValueType"};

    /**
     * Parses every row by its type tag. Any failure other than NullPointerException is logged and
     * gives an empty map, as an empty table does, and any rows parsed before the failure are
     * discarded.
     */
    Map<String, ?> getAll() {
      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = null;
      try {
        cursor = db.query("KeyValuePair", allColumns, null, null, null, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
          Map<String, Object> result = new HashMap<>();
          do {
            String key =
                cursor.getString(cursor.getColumnIndexOrThrow("KeyString"));
            String value =
                cursor.getString(cursor.getColumnIndexOrThrow("ValueString"));
            String type =
                cursor.getString(cursor.getColumnIndexOrThrow("ValueType"));

            putParsed(result, key, value, type);
          } while (cursor.moveToNext());
          return result;
        }
      } catch (NullPointerException e) {
        throw e;
      } catch (Throwable e) {
        Log.e("DatabaseSharedPreferences", "getAll", e);
      } finally {
        if (cursor != null) cursor.close();
      }
      return Collections.emptyMap();
    }

    /**
     * Tags here match those written by the put methods. An unknown tag throws AssertionError,
     * which getAll catches as a Throwable, so getAll then returns an empty map.
     */
    private static void putParsed(Map<String, Object> map, String key, String value, String type) {
      switch (type) {
        case "String":
          map.put(key, value);
          break;

        case "Set<String>":
          map.put(key, gson.fromJson(value, setType));
          break;

        case "int":
          map.put(key, Integer.parseInt(value));
          break;

        case "long":
          map.put(key, Long.parseLong(value));
          break;

        case "float":
          map.put(key, Float.parseFloat(value));
          break;

        case "boolean":
          map.put(key, Boolean.parseBoolean(value));
          break;

        default:
          throw new AssertionError();
      }
    }

    private static final String[] valueColumns = {"ValueString", "ValueType"};

    /**
     * Returns the raw text of the row if its tag equals type. For example, after putInt("n", 5),
     * asking with type long throws DataTypeMismatchException with the message int cannot be
     * converted to long. Other errors except NullPointerException are logged and give absent, so
     * the caller falls back to its default.
     */
    private Optional<String> getValueOptional(String key, String type) {
      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = null;
      try {
        cursor = db.query("KeyValuePair", valueColumns, "KeyString=?", new String[] {key}, null,
            null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
          String valueType =
              cursor.getString(cursor.getColumnIndexOrThrow("ValueType"));

          if (!type.equals(valueType)) {
            throw new DataTypeMismatchException(valueType, type);
          }
          return Optional.of(
              cursor.getString(cursor.getColumnIndexOrThrow("ValueString")));
        } else {
          return Optional.absent();
        }
      } catch (NullPointerException | DataTypeMismatchException e) {
        throw e;
      } catch (Throwable e) {
        Log.e("DatabaseSharedPreferences", "getValueString key=" + key + ", type="
            + type, e);
        return Optional.absent();
      } finally {
        if (cursor != null) cursor.close();
      }
    }

    String getString(String key, String defValue) {
      Optional<String> valueOptional = getValueOptional(key, "String");
      return valueOptional.isPresent() ? valueOptional.get() : defValue;
    }

    Set<String> getStringSet(String key, Set<String> defValue) {
      Optional<String> valueOptional = getValueOptional(key, "Set<String>");
      // The set is stored as a JSON array by putStringSet and parsed back with the same Gson type.
      return valueOptional.isPresent() ? gson.fromJson(valueOptional.get(), setType)
          : defValue;
    }

    int getInt(String key, int defValue) {
      Optional<String> valueOptional = getValueOptional(key, "int");
      return valueOptional.isPresent() ? Integer.parseInt(valueOptional.get()) : defValue;
    }

    long getLong(String key, long defValue) {
      Optional<String> valueOptional = getValueOptional(key, "long");
      return valueOptional.isPresent() ? Long.parseLong(valueOptional.get()) : defValue;
    }

    float getFloat(String key, float defValue) {
      Optional<String> valueOptional = getValueOptional(key, "float");
      return valueOptional.isPresent() ? Float.parseFloat(valueOptional.get()) : defValue;
    }

    boolean getBoolean(String key, boolean defValue) {
      Optional<String> valueOptional = getValueOptional(key, "boolean");
      return valueOptional.isPresent() ? Boolean.parseBoolean(valueOptional.get()) : defValue;
    }

    private static final String[] keyColumn = {"KeyString"};

    /**
     * Selects only the key column; a query failure other than NullPointerException is logged and
     * reports false.
     */
    boolean containsKey(String key) {
      boolean result = false;
      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = null;
      try {
        cursor = db.query("KeyValuePair", keyColumn, "KeyString=?", new String[] {key}, null, null,
            null, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
          result = true;
        }
      } catch (NullPointerException e) {
        throw e;
      } catch (Throwable e) {
        Log.e("DatabaseSharedPreferences", "contains key=" + key, e);
      } finally {
        if (cursor != null) cursor.close();
      }
      return result;
    }

    /**
     * Because KeyString is the primary key, CONFLICT_REPLACE overwrites an existing row for the
     * key, so its type tag may change. insertWithOnConflict returns -1 on failure, which yields
     * false.
     */
    private boolean putRow(String key, String value, String type) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("KeyString", key);
      contentValues.put("ValueString", value);
      contentValues.put("ValueType", type);

      SQLiteDatabase db = getWritableDatabase();
      long result = -1;
      db.beginTransaction();
      try {
        result = db.insertWithOnConflict("KeyValuePair", null, contentValues,
            SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        return result != -1;
      } catch (Throwable e) {
        Log.e("DatabaseSharedPreferences", "putDataToDb key=" + key + ", value=" + value + ", type="
            + type, e);
      } finally {
        db.endTransaction();
      }
      return false;
    }

    boolean putString(String key, String value) {
      // A null string deletes the row instead of storing it.
      if (value == null) return removeKey(key);

      return putRow(key, value, "String");
    }

    boolean putStringSet(String key, Set<String> values) {
      if (values == null) return removeKey(key);

      return putRow(key, gson.toJson(values, setType), "Set<String>");
    }

    boolean putInt(String key, int value) {
      // Values are stored as their toString text and read back with the matching parse method, for
      // example 42 stored as "42" under the tag int.
      return putRow(key, Integer.toString(value), "int");
    }

    boolean putLong(String key, long value) {
      return putRow(key, Long.toString(value), "long");
    }

    boolean putFloat(String key, float value) {
      return putRow(key, Float.toString(value), "float");
    }

    boolean putBoolean(String key, boolean value) {
      return putRow(key, Boolean.toString(value), "boolean");
    }

    /**
     * Returns true even when no row matched the key, since only a thrown error counts as failure.
     */
    boolean removeKey(String key) {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        db.delete("KeyValuePair", "KeyString=?", new String[] {key});
        db.setTransactionSuccessful();
        return true;
      } catch (Throwable e) {
        Log.e("DatabaseSharedPreferences", "remove key=" + key, e);
      } finally {
        db.endTransaction();
      }
      return false;
    }

    /**
     * Deletes every row; it returns false only if the delete threw.
     */
    boolean clearAll() {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        db.delete("KeyValuePair", null, null);
        db.setTransactionSuccessful();
        return true;
      } catch (Throwable e) {
        Log.e("DatabaseSharedPreferences", "clear", e);
      } finally {
        db.endTransaction();
      }
      return false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  }

  /**
   * Unchecked, so getters can throw it without declaring it. For example, a float row read as
   * boolean gives the message float cannot be converted to boolean.
   */
  public static final class DataTypeMismatchException extends UnsupportedOperationException {
    DataTypeMismatchException(String actual, String requested) {
      super(actual + " cannot be converted to " + requested);
    }
  }
}
