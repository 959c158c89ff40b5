/*
 * Uploads the .opus audio files found in Logger's log directory one at a time and deletes each
 * file after a successful upload. The service is only bound, never started: UploadServiceConnector
 * binds it when a network broadcast reports connectivity, and each connection begins a scan. When
 * connectivity is lost, the connector cancels the current upload and unbinds. The queue, the
 * in-flight attachment and future, and the stop flag are static, so they outlive any one service
 * instance. startUpload takes the queue head, gets an upload URL from a stored entry keyed by file
 * name or else from the server, and uploads it, then continueUploadQueue moves to the next file
 * unless stopped. Failed files stay for later passes until they are over 30 days old.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkFile;
import com.torletro.beautycircle.utility.doserver.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.pf.common.PfCommon;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.StringUtils2;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.OneOnOnePreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility.Logger2;

public class OneOnOneUploadRecordService extends Service {
    /**
     * Future of the upload in flight, kept so cancelUpload can cancel it.
     */
    private static ListenableFuture<NetTask.NetTaskResponse> currentUpload;
    /**
     * Filled by scanAudioRecords and drained from the head by startUpload.
     */
    private static final List<NetworkFile.FileAttachment> uploadQueue = new LinkedList<>();
    /**
     * Non-null while a file is being uploaded; uploadAudioRecords uses it to avoid starting a
     * second pass.
     */
    private static NetworkFile.FileAttachment uploadingAttachment;
    /**
     * Set by cancelUpload and cleared when a new pass is requested; continueUploadQueue reads it
     * before taking the next file.
     */
    private static boolean uploadStopped;
    private final IBinder binder = new LocalBinder();

    /**
     * Hands the service instance to UploadServiceConnector; the connector accepts only binders of
     * this class.
     */
    private class LocalBinder extends Binder {
        public OneOnOneUploadRecordService getService() {
            return OneOnOneUploadRecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The flag is set before cancelling, so the cancelled future's error reaches doFinally with
     * the flag already set and the pass stops. The queue is left as is, and the next pass clears
     * it.
     */
    private void cancelUpload() {
        uploadStopped = true;
        if (currentUpload != null && !currentUpload.isCancelled()) {
            currentUpload.cancel(true);
        }
    }

    /**
     * The flag is cleared before the in-flight check, so a pass still finishing a file resumes its
     * existing queue instead of a new scan being started.
     */
    private void uploadAudioRecords() {
        Logger2.logDebug("OneOnOneUploadRecordService", "[uploadAudioRecords]");
        uploadStopped = false;
        if (uploadingAttachment != null)
            return;
        // The scan re-adds every matching file, so the queue is cleared first to avoid duplicates.
        uploadQueue.clear();
        scanAudioRecords();
        startUpload();
    }

    /**
     * Files are matched when their extension equals "opus" exactly. An exception, such as a null
     * listing, is logged and ends the scan, but files already queued stay in the queue.
     */
    private static void scanAudioRecords() {
        try {
            File dir = Logger.getLogDir();
            for (File item : dir.listFiles()) {
                if (item == null || !item.exists() || item.isDirectory())
                    continue;
                String ext = FileUtils2.getFileExtension(item);
                if (ext.equals("opus")) {
                    NetworkFile.FileAttachment attachment = NetworkFile.createAttachment(item.getAbsolutePath(), (FileMetadata) null);
                    uploadQueue.add(attachment);
                }
            }
        } catch (Throwable throwable) {
            Logger2.logDebug("OneOnOneUploadRecordService", "[scanAudioRecords] throw:" + throwable);
        }
    }

    /**
     * A null attachment or file name returns without setting uploadingAttachment, which ends the
     * pass and leaves the rest of the queue untouched.
     */
    private static void startUpload() {
        if (uploadQueue.isEmpty()) {
            Logger2.logDebug("OneOnOneUploadRecordService", "[startUpload] uploadQueue is empty");
            return;
        }
        Logger2.logDebug("OneOnOneUploadRecordService", "[startUpload] uploadQueue.size = " + uploadQueue.size());
        final NetworkFile.FileAttachment attachment = uploadQueue.remove(0);
        if (attachment == null || attachment.fileName == null) {
            return;
        }

        uploadingAttachment = attachment;
    // defer moves the stored-URL read and the blocking URL request onto the io thread at
    // subscription. doFinally runs on the main thread after the success or failure handler, so a
    // file is deleted or checked for age before the next upload starts.
    Single.defer(() -> requestUploadUrl(attachment, fetchCachedUploadUrl(attachment)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(() -> continueUploadQueue())
            .subscribe(r -> onUploadSuccess(attachment, r), r -> onUploadFailure(attachment, r));
    }

    /**
     * The empty default means no stored entry, which returns null so requestUploadUrl asks the
     * server; otherwise the stored JSON is parsed with Gson.
     */
    private static DoNetworkFile.GetUploadUrlResult fetchCachedUploadUrl(final NetworkFile.FileAttachment attachment) throws Exception {
        String json = OneOnOnePreferenceHelper.getString(attachment.fileName, "");
        if (StringUtils2.isEmpty(json))
            return null;
        return new Gson().fromJson(json, DoNetworkFile.GetUploadUrlResult.class);
    }

    /**
     * Blocks on the URL request. A null result becomes a failed Single, which goes to
     * onUploadFailure and keeps the file. The upload is requested as AUD_OGG with type audio/ogg,
     * and currentUpload is set so cancelUpload can reach it.
     */
    private static SingleSource<NetTask.NetTaskResponse> requestUploadUrl(final NetworkFile.FileAttachment attachment, final DoNetworkFile.GetUploadUrlResult cachedUploadUrl) throws Exception {
        final DoNetworkFile.GetUploadUrlResult uploadUrlResult;
        if (cachedUploadUrl != null) {
            Logger2.logDebug("OneOnOneUploadRecordService", "getUploadUrl(network) download: " + cachedUploadUrl.getDownload() + " upload: " + cachedUploadUrl.getUpload());
            uploadUrlResult = cachedUploadUrl;
        } else {
            DoNetworkFile.Result<DoNetworkFile.GetUploadUrlResult> networkResult = DoNetworkFile.getUploadUrl(false, AccountManager.getAccountToken(), "AUD_OGG", "audio/ogg", attachment.fileName).get();
            if (networkResult.getResult() == null) {
                return Single.fromFuture(Futures.immediateFailedFuture(new RuntimeException("no upload url")));
            }
            Logger2.logDebug("OneOnOneUploadRecordService", "getUploadUrl(preference) download: " + networkResult.getResult().getDownload() + " upload: " + networkResult.getResult().getUpload());
            uploadUrlResult = networkResult.getResult();
        }
        currentUpload = DoNetworkFile.uploadFile(uploadUrlResult, attachment);
        return Single.fromFuture(currentUpload);
    }

    /**
     * uploadingAttachment is cleared first so a later pass is not blocked. When the pass is
     * stopped, the remaining queue entries wait for the next pass.
     */
    private static void continueUploadQueue() throws Exception {
        uploadingAttachment = null;
        if (!uploadStopped)
            startUpload();
    }

    /**
     * Deletes the file by name from the log directory and removes the stored URL entry keyed by
     * that name.
     */
    private static void onUploadSuccess(final NetworkFile.FileAttachment attachment, NetTask.NetTaskResponse uploadResp) throws Exception {
        Logger2.logDebug("OneOnOneUploadRecordService", "upload success: " + attachment.fileName);
        deleteUploadedFile(Logger.getLogDir(), attachment.fileName);
        OneOnOnePreferenceHelper.remove(attachment.fileName);
    }

    private static void onUploadFailure(final NetworkFile.FileAttachment attachment, Throwable err) throws Exception {
        try {
            // A failed upload is kept for retry until the file is older than 30 days
            final File audioFile = new File(Logger.getLogDir().getAbsolutePath() + "/" + attachment.fileName);
            // 1000L * 60 * 60 * 24 * 30 is 2,592,000,000 ms; the long literal keeps the product
            // from overflowing int. Any exception here is swallowed.
            if (audioFile.exists() && (System.currentTimeMillis() - audioFile.lastModified()) > 1000L * 60 * 60 * 24 * 30) {
                Logger2.logDebug("OneOnOneUploadRecordService", "File " + audioFile.getName() + " upload failed and older than 30 days. Remove it!");
                audioFile.delete();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Walks the directory and deletes any file whose name equals name; a null listing throws
     * inside the try and is ignored.
     */
    private static void deleteUploadedFile(File dir, String name) {
        try {
            for (File item : dir.listFiles()) {
                if (item == null || !item.exists() || item.isDirectory())
                    continue;

                String itemName = item.getName();
                if (itemName.equals(name)) {
                    item.delete();
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Every action is gated by enabled, which setEnabled sets fluently. restart stops any bound
     * service and then re-registers the network receiver, which binds again on the next connected
     * broadcast.
     */
    public static class UploadServiceConnector {
        private boolean enabled;
        private OneOnOneUploadRecordService service;

        private final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Every bind that connects starts a fresh scan and upload pass unless one is still running.
                if (binder instanceof LocalBinder) {
                    try {
                        service = ((LocalBinder) binder).getService();
                        service.uploadAudioRecords();
                    } catch (Throwable tr) {
                        Log.wtf("OneOnOneUploadRecordService", tr);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only drops the reference; the static upload state is left as it is.
                service = null;
            }
        };

        private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either check being true binds the service; otherwise the current upload is
                // cancelled and the service unbound.
                if (NetworkErrorUtils.isNetworkConnected() || NetworkErrorUtils.isNetworkAvailable()) {
                    startService();
                } else {
                    stopService();
                }
            }
        };

        public UploadServiceConnector setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public void restart() {
            if (!enabled)
                return;
            stopService();
            registerNetworkReceiver();
        }

        public void registerNetworkReceiver() {
            if (!enabled)
                return;
            try {
                // Unregistering first keeps the receiver registered only once; any exception, such
                // as when it was not registered yet, is ignored.
                NetworkErrorUtils.unregisterNetworkReceiver(PfCommon.getContext(), networkReceiver);
            } catch (Exception ex) {
            }
            NetworkErrorUtils.registerNetworkReceiver(PfCommon.getContext(), networkReceiver);
        }

        private void startService() {
            Logger2.logDebug("OneOnOneUploadRecordService", "Start Service");
            // BIND_AUTO_CREATE creates the service for the life of the binding; the upload pass
            // begins in onServiceConnected.
            PfCommon.getContext().bindService(new Intent(PfCommon.getContext(), OneOnOneUploadRecordService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        public void stopService() {
            Logger2.logDebug("OneOnOneUploadRecordService", "Stop Service");
            // Acts only once a connection has delivered the service, so a bind still in progress
            // is not cancelled. cancelUpload runs before unbinding so the static stop flag ends
            // the chain even though the static queue outlives the service.
            if (service != null) {
                service.cancelUpload();
                service = null;
                PfCommon.getContext().unbindService(serviceConnection);
            }
        }
    }
}
