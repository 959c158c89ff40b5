/*
 * Gives process-wide, lazily created access to one SQLite database and to one instance of each
 * data access object. All of these are held in static fields and guarded by the class lock through
 * static synchronized methods. The helper is built on first use from the context in Globals, with
 * a handler that logs corruption, and the readable and writable handles are opened through it once
 * and then cached. release deletes a legacy file, closes the helper and nulls every cached handle
 * and DAO, so the next getter call recreates them. updateRecord is the only instance method and
 * writes sticker-pack rows through the cached writable handle.
 */
package com.torletro.you;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torletro.you.database.ChatDao;
import com.torletro.you.database.ContactDao;
import com.torletro.you.database.FriendDao;
import com.torletro.you.database.GroupDao;
import com.torletro.you.database.MediaDao;
import com.torletro.you.database.MessageDao;
import com.torletro.you.database.NotificationDao;
import com.torletro.you.database.ProfileDao;
import com.torletro.you.database.SettingDao;
import com.torletro.you.database.SqliteHelper;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.database.TaskDao;
import com.torletro.you.database.UploadDao;
import com.torletro.you.utility.ULogUtility;

import java.io.File;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class DatabaseManager {
    public static final String VERSION = String.valueOf(1);

    private static SqliteHelper helper;
    private static SQLiteDatabase readableDb, writableDb;
    private static MessageDao messageDao;
    private static ContactDao contactDao;
    private static GroupDao groupDao;
    private static ProfileDao profileDao;
    private static ChatDao chatDao;
    private static NotificationDao notificationDao;
    private static FriendDao friendDao;
    private static MediaDao mediaDao;
    private static UploadDao uploadDao;
    private static SettingDao settingDao;
    private static TaskDao taskDao;
    /**
     * The class keeps no per-instance state, so this object serves only as the way to reach
     * updateRecord.
     */
    private static final DatabaseManager instance = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Writes the named columns of the sticker pack (PackName, isShowed), adding the pack when it is
     * not stored yet.
     */
    public void updateRecord(long packId, StickerPackObj pack, List<String> columns) {
        // PackId is always put, so that if the update below changes nothing, the row that gets
        // inserted still carries its key.
        ContentValues values = new ContentValues();
        values.put("PackId", packId);
        // Only the columns named in the list are written. On update, other columns keep their
        // stored values; on insert, they are absent from the row. Example: columns [isShowed] with
        // a shown pack gives PackId and isShowed=1.
        if (columns.contains("PackName")) {
            values.put("PackName", pack.getName());
        }
        if (columns.contains("isShowed")) {
            values.put("isShowed", pack.isShown() ? 1 : 0);
        }
        SQLiteDatabase db = getWritableDatabase2();
        // update returns the number of changed rows. 0 means no row has this PackId, so the same
        // values are inserted instead, which makes the call an update-or-insert.
        if (db.update(SqliteHelper.TABLE_STICKER_PACK, values, "PackId = ?", new String[]{String.valueOf(packId)}) == 0) {
            db.insert(SqliteHelper.TABLE_STICKER_PACK, null, values);
        }
    }

    /**
     * Needs the application (Globals) to be created before the first database or helper access.
     */
    private synchronized static SqliteHelper getHelper() {
        // Checked under the class lock, so only one helper is created even when several threads
        // arrive here first.
        if (helper == null) {
            Context context = Globals.getAppContext();
            helper = new SqliteHelper(context, new CorruptionLogger());
        }
        return helper;
    }

    /**
     * Opened once and then cached. After release clears the cache, the next call opens the
     * database again through a new helper.
     */
    public synchronized static SQLiteDatabase getReadableDatabase2() {
        if (readableDb == null) {
            readableDb = getHelper().getReadableDatabase();
        }
        return readableDb;
    }

    /**
     * Same caching as the readable handle; updateRecord writes through this shared instance.
     */
    public synchronized static SQLiteDatabase getWritableDatabase2() {
        if (writableDb == null) {
            writableDb = getHelper().getWritableDatabase();
        }
        return writableDb;
    }

    /**
     * The helper is closed and every cached reference is dropped while the class lock is held. A
     * getter called afterwards therefore rebuilds the helper, the database handles and the DAOs
     * from scratch.
     */
    public synchronized static void release(Context context) {
        deleteLegacyDatabase(context);
        if (helper != null) {
            helper.close();
            helper = null;
        }
        readableDb = null;
        writableDb = null;
        messageDao = null;
        contactDao = null;
        groupDao = null;
        taskDao = null;
        friendDao = null;
        mediaDao = null;
        notificationDao = null;
        chatDao = null;
        profileDao = null;
        settingDao = null;
        uploadDao = null;
    }

    public synchronized static void deleteLegacyDatabase(Context context) {
        File cacheDirectory = context.getCacheDir();
        // The databases folder is taken as a sibling of the cache directory, inside the app's data
        // directory.
        File directory = new File(cacheDirectory.getParent() + File.separator + "databases");
        if (directory.exists()) {
            for (File f : directory.listFiles()) {
                final String fileName = f.getName();
                // Only the file named u.sqlite is removed; other files in the folder are left in
                // place.
                if (fileName.equals("u.sqlite")) {
                    Log.i("Database", "Delete file : "+f.getName()+" complete.");
                    f.delete();
                }
            }
        }
    }

    /**
     * Every DAO getter follows this pattern: create the object on the first call under the class
     * lock, then return the cached one until release nulls it.
     */
    public synchronized static MessageDao getMessageDao() {
        if (messageDao == null) {
            messageDao = new MessageDao();
        }
        return messageDao;
    }

    public synchronized static ContactDao getContactDao() {
        if (contactDao == null) {
            contactDao = new ContactDao();
        }
        return contactDao;
    }

    public synchronized static GroupDao getGroupDao() {
        if (groupDao == null) {
            groupDao = new GroupDao();
        }
        return groupDao;
    }

    public synchronized static ProfileDao getProfileDao() {
        if (profileDao == null) {
            profileDao = new ProfileDao();
        }
        return profileDao;
    }

    public synchronized static ChatDao getChatDao() {
        if (chatDao == null) {
            chatDao = new ChatDao();
        }
        return chatDao;
    }

    public synchronized static NotificationDao getNotificationDao() {
        if (notificationDao == null) {
            notificationDao = new NotificationDao();
        }
        return notificationDao;
    }

    public synchronized static FriendDao getFriendDao() {
        if (friendDao == null) {
            friendDao = new FriendDao();
        }
        return friendDao;
    }

    public synchronized static MediaDao getMediaDao() {
        if (mediaDao == null) {
            mediaDao = new MediaDao();
        }
        return mediaDao;
    }

    public synchronized static UploadDao getUploadDao() {
        if (uploadDao == null) {
            uploadDao = new UploadDao();
        }
        return uploadDao;
    }

    public synchronized static SettingDao getSettingDao() {
        if (settingDao == null) {
            settingDao = new SettingDao();
        }
        return settingDao;
    }

    public synchronized static TaskDao getTaskDao() {
        if (taskDao == null) {
            taskDao = new TaskDao();
        }
        return taskDao;
    }

    /**
     * Logs the database path and schema version on corruption and does not delete or reopen the
     * file. The try/catch means an exception from reading those values or from logging is
     * swallowed inside the handler.
     */
    public static class CorruptionLogger implements DatabaseErrorHandler {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            try {
                ULogUtility.log("Datbase",
                        "Corruption ",
                        dbObj.getPath(),
                        " Version: " + dbObj.getVersion());
            } catch (Exception e) {
            }
        }
    }
}
