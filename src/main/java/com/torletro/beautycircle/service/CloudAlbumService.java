/*
 * Runs one backup pass of the album folder each time the service is started. Static helpers read
 * and write the settings through BeautyCircleLogger: the mode, the backup type bitmask and the
 * last backup time. restartService stops the service and starts it again only when backup is
 * enabled. onStartCommand collects the album files that are newer than the stored time and pass
 * the path, name, extension and type filters. It then checks the account token and the network
 * before uploading in a PromisedTask, first UploadModeTask and then CloudNetwork.uploadFiles. Only
 * on success does it store the newest file time, so the next start skips those files.
 */
package com.torletro.beautycircle.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;

/**
 * Backs up the cloud album folder to the user's cloud album. The settings page stores the mode
 * ("CloudAlbumServiceMode": 0 off, 1 any network, 2 Wi-Fi only) and the backup type
 * ("CloudAlbumServiceBackupType": bit 1 photos, bit 2 videos); each start of the service uploads
 * the album files newer than the last backed-up one.
 */
public class CloudAlbumService extends Service {
    private static final String KEY_MODE = "CloudAlbumServiceMode";
    private static final String KEY_BACKUP_TYPE = "CloudAlbumServiceBackupType";
    /**
     * Written true by enable3GAndWifi and false by applyWifiOnly.
     */
    private static final String KEY_LAST_SELECT_ALL = "CloudAlbumLastSelect3GAndWiFi";
    /**
     * Holds a file modification time in milliseconds (File.lastModified) of the newest uploaded
     * file, not the clock time when the backup ran.
     */
    private static final String KEY_LAST_BACKUP_TIME = "CloudAlbumServiceLastBackupTime";
    /**
     * Bit values that are ORed into the stored backup type; photos plus videos store 3.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    /**
     * volatile so that a value written on one thread is seen by readers on other threads.
     */
    private static volatile boolean serviceRunning;

    /** Nothing more than the handle that BcLib keeps for the service. */
    public static class ServiceController {
    }

    /** The files of one upload, with the time they were taken. */
    public static class SyncParams {
        public ArrayList<Cloud.UploadFileInfo> uploadFiles;
        public Date localTime;
    }

    /** What is kept beside an exported photo: its original, its look file and its metadata. */
    public static class ExtraUploadDesc extends Model {
        public String origPath;
        public String lookPath;
        public String metadata;
    }

    /**
     * For example, backup type 3 gives true here and in hasVideoBackup, while 2 gives false here.
     */
    public static boolean hasImageBackup(int backupType) {
        return (backupType & TYPE_IMAGE) != 0;
    }

    public static boolean hasVideoBackup(int backupType) {
        return (backupType & TYPE_VIDEO) != 0;
    }

    public static void saveBackupType(boolean image, boolean video) {
        // saveBackupType(true, false) stores 1; it does not restart the service, so a running pass
        // keeps its earlier choice.
        BeautyCircleLogger.getInstance().putIntAndCommit(KEY_BACKUP_TYPE, (image ? TYPE_IMAGE : 0) | (video ? TYPE_VIDEO : 0));
    }

    private static int getMode() {
        // An unset key reads as 0, which isEnabled treats as off.
        return BeautyCircleLogger.getInstance().getInt(KEY_MODE, 0);
    }

    private static int getBackupType() {
        return BeautyCircleLogger.getInstance().getInt(KEY_BACKUP_TYPE, 0);
    }

    public static boolean isEnabled() {
        return getMode() != 0;
    }

    public static boolean isBackupEnabled() {
        // Both values must be set: mode 2 with backup type 0 gives false, so restartService then
        // only stops the service.
        return isEnabled() && getBackupType() != 0;
    }

    /** Set from the cloud's answers: true while the used space has reached the total size. */
    public static void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static void enable3GAndWifi() {
        BeautyCircleLogger.getInstance().putIntAndCommit(KEY_MODE, 1);
        BeautyCircleLogger.getInstance().putBooleanAndCommit(KEY_LAST_SELECT_ALL, true);
        // The mode is committed before the restart so that the new start reads it.
        restartService();
    }

    public static void applyWifiOnly() {
        BeautyCircleLogger.getInstance().putIntAndCommit(KEY_MODE, 2);
        BeautyCircleLogger.getInstance().putBooleanAndCommit(KEY_LAST_SELECT_ALL, false);
        restartService();
    }

    public static void restartService() {
        Context context = PfCommon.getContext();
        Intent intent = new Intent(context, CloudAlbumService.class);
        // The stop always happens, so turning backup off leaves the service stopped.
        context.stopService(intent);
        if (isBackupEnabled()) {
            context.startService(intent);
        }
    }

    /** Forgets what was backed up, starts over, then runs the callback. */
    public static void resetAndStart(Runnable callback) {
        // With the key removed, getLong falls back to 0 and every album file counts as pending
        // again.
        BeautyCircleLogger.getInstance().removeAndCommit(KEY_LAST_BACKUP_TIME);
        restartService();
        // The callback runs as soon as the start has been requested, not after the upload
        // finishes.
        if (callback != null) {
            callback.run();
        }
    }

    /** The app's own working folders (but the album itself) and hidden folders are not backed up. */
    public static boolean isExcludedPath(String path) {
        // Containing "/." catches a hidden file or a file inside any hidden folder, such as
        // ".../.thumbs/a.jpg".
        if (TextUtils.isEmpty(path) || path.contains("/.")) {
            return true;
        }
        String album = CloudAlbumFolderHelper.getAlbumFolder();
        // && binds tighter than ||. With base "/b" and album "/b/album", "/b/cache/x.jpg" is
        // excluded, "/b/album/x.jpg" is kept and "/b/album/metadata/x.json" is excluded.
        return path.startsWith(CloudAlbumFolderHelper.getBaseFolder() + "/") && !path.startsWith(album + "/")
                || path.startsWith(album + "/metadata/");
    }

    public static boolean isExcludedName(String name) {
        return TextUtils.isEmpty(name) || name.startsWith(".");
    }

    /** The time the photo or video was taken, from its EXIF date, else the file's change time. */
    public static Date getExifDate(String path) {
        try {
            // ExifInterface throws IOException for an unreadable file, and that case falls through
            // to the file time.
            String value = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
            if (!TextUtils.isEmpty(value)) {
                // EXIF separates the date with colons; the value is parsed in the device's default
                // time zone.
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value);
            }
        } catch (java.io.IOException | ParseException e) {
            Log.w("CloudAlbumService", "getExifDate", e);
        }
        // For a file that does not exist, lastModified returns 0, which gives the epoch.
        return new Date(new File(path).lastModified());
    }

    private static boolean isNetworkAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device is treated as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Mode 2 needs Wi-Fi; any other mode accepts whatever network is connected.
        return getMode() != 2 || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static Cloud.FileType typeOf(String name) {
        // Lowercasing with Locale.US makes extensions such as ".JPG" match whatever the default
        // locale is.
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return Cloud.FileType.image;
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".3gp")) {
            return Cloud.FileType.video;
        }
        // A null type means collectPendingFiles skips the file.
        return null;
    }

    /** The album files of the enabled kinds that are newer than the last backed-up one. */
    static SyncParams collectPendingFiles() {
        long lastTime = BeautyCircleLogger.getInstance().getLong(KEY_LAST_BACKUP_TIME, 0);
        int backupType = getBackupType();
        SyncParams params = new SyncParams();
        params.uploadFiles = new ArrayList<>();
        // Only the top level of the album folder is scanned; listFiles returns null when the
        // folder is missing or unreadable, and that case returns an empty list.
        File[] files = new File(CloudAlbumFolderHelper.getAlbumFolder()).listFiles();
        if (files == null) {
            return params;
        }
        for (File file : files) {
            // Directories get no type and are skipped.
            Cloud.FileType type = file.isFile() ? typeOf(file.getName()) : null;
            // The <= test skips a file whose time equals the stored one; since the stored time is
            // that of the newest uploaded file, that file is not sent again.
            if (type == null || file.lastModified() <= lastTime
                    || isExcludedPath(file.getAbsolutePath()) || isExcludedName(file.getName())
                    || type == Cloud.FileType.image && !hasImageBackup(backupType)
                    || type == Cloud.FileType.video && !hasVideoBackup(backupType)) {
                continue;
            }
            params.uploadFiles.add(new Cloud.UploadFileInfo(file, type));
            // localTime comes from the first accepted file, in the order listFiles returns them.
            if (params.localTime == null) {
                params.localTime = getExifDate(file.getPath());
            }
        }
        return params;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The folder is scanned before the checks below, so even a start that is then stopped pays
        // for the scan.
        final SyncParams params = collectPendingFiles();
        if (!isBackupEnabled() || TextUtils.isEmpty(AccountManager.getAccountToken())
                || !isNetworkAllowed(this) || params.uploadFiles.isEmpty()) {
            // stopSelf(startId) stops the service only if no later start has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // For files modified at 100 and 250, the value 250 is stored, and the next pass takes only
        // files newer than 250.
        long newest = 0;
        for (Cloud.UploadFileInfo info : params.uploadFiles) {
            newest = Math.max(newest, info.file.lastModified());
        }
        final long backedUpTime = newest;
        final int id = startId;
        new PromisedTask<SyncParams, Void, Cloud.UploadFileResponse>() {
            @Override
            protected Cloud.UploadFileResponse run(SyncParams syncParams) throws TaskError {
                try {
                    // The get() calls block this task, so the mode request finishes before
                    // uploadFiles starts; only InterruptedException is wrapped here.
                    Cloud.UploadFileResponse response = new UploadModeTask().execute(syncParams).get();
                    return CloudNetwork.uploadFiles(response, CloudNetwork.parallelExecutor, null).get();
                } catch (InterruptedException e) {
                    throw new TaskError(e);
                }
            }
        }.execute(params).then(new PromisedTask.ResultCallback<Cloud.UploadFileResponse>() {
            @Override
            protected void onDone(Cloud.UploadFileResponse response) {
                // Saved only on success, so after a failure the next start retries the same files.
                BeautyCircleLogger.getInstance().putLongAndCommit(KEY_LAST_BACKUP_TIME, backedUpTime);
                stopSelf(id);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                Log.w("CloudAlbumService", "backup failed: " + error);
                stopSelf(id);
            }
        });
        // START_NOT_STICKY: the system does not recreate the service after killing it, so the next
        // pass needs a new start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
