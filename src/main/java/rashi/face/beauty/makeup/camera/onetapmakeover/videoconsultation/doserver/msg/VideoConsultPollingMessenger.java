/*
 * Streams the messages of a video consultation room: it downloads numbered message files over
 * HTTP, puts them back in offset order and publishes them on the bus, and it sends outgoing
 * messages through a network call. Sends requested before the room is joined wait in a queue until
 * initJoinRoomPolling flushes it; after that each send goes straight to a single-thread executor.
 * Polling runs as two chains of downloads; after each success a chain advances a shared offset
 * counter, and after a failure it retries following a 500 ms delay. Downloaded files are parsed on
 * a thread pool, and onMessageReceived holds back out-of-order packs until the gap before them
 * fills or is given up on. stopPolling, reached through restartPolling and close, halts the chains
 * and cancels queued sends.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.PairEventListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.MeetingStates;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.model.network.NetworkMessage;
import ycl.daltarex.model.network.downloader.task.FileDownloadTask;
import ycl.socket.MessageBus;
import app.socket.msg.MessageSerializer;
import app.socket.msg.MessageType;
import app.socket.msg.envelope.WrappedMessage;

public class VideoConsultPollingMessenger extends MessageBus {
    private static final String TAG = "VideoConsultPollingMessenger";
    /**
     * Parsing tasks from every instance share this pool, so packs may finish parsing in any order;
     * the ordering in onMessageReceived makes up for that.
     */
    private static final Executor pollExecutor = Executors.newFixedThreadPool(20);
    /**
     * One thread means sendMsg calls run one at a time in submission order, and each blocks the
     * thread until its network call completes.
     */
    private static final Executor sendExecutor = Executors.newFixedThreadPool(1);
    /**
     * Bound to the looper of the thread that constructs the messenger, so construction must happen
     * on a looper thread; poll retries run there.
     */
    private final Handler handler = new Handler();
    /**
     * Sends requested before sendReady, each paired with the future handed back to the caller;
     * guarded by its own monitor.
     */
    private final Queue<Pair<MessageType, SettableFuture<Void>>> pendingSends = new ArrayDeque<>();
    private final PairEventListener logger;

    private volatile boolean polling;
    private volatile boolean sendReady;
    /**
     * Next offset due to be published; packs above it wait in pendingMessages.
     */
    private volatile Live.MessageOffset firstMsgOffset;
    /**
     * The last offset given up on as a gap; a failed download at or below it moves on to a new
     * offset instead of retrying. Starting at -1 means every failed offset from 0 up is retried
     * until a gap is skipped.
     */
    private volatile long skipOffset = -1;
    private MeetingStates.CallInfo roomInfo;
    /**
     * Highest offset claimed by a fetch chain; both chains pre-increment its hi, so each new fetch
     * takes the next unclaimed offset. It is the object passed to startPollingFrom, so the
     * caller's offset object advances too.
     */
    private volatile DoNetworkCall.MsgOffset msgOffset;
    /**
     * Static, so gap counting is shared by every instance of this class.
     */
    private static int missedHiCount = 0;

    private String baseUrl;

    /**
     * Parsed packs that arrived ahead of firstMsgOffset, keyed and sorted by offset.
     */
    private final SortedMap<Long, MessagePack> pendingMessages = Collections.synchronizedSortedMap(new TreeMap<Long, MessagePack>());
    /**
     * Holds only the latest scheduled retry; stopPolling also clears the handler's whole queue, so
     * earlier retries are removed as well.
     */
    private Runnable pollRunnable;

    VideoConsultPollingMessenger() {
        this.logger = DoNetworkManager.getLogger();
    }

    /**
     * The sendReady check is repeated under the pendingSends lock, which flushPendingSends also
     * holds while draining and setting the flag, so a message cannot be queued after the drain and
     * left unsent.
     */
    public synchronized ListenableFuture<Void> sendMessage(final MessageType message) {
        Pair<MessageType, SettableFuture<Void>> pair = new Pair<>(message, SettableFuture.<Void>create());
        if (!sendReady) {
            synchronized (pendingSends) {
                if (!sendReady) {
                    pendingSends.add(pair);
                    return pair.second;
                }
            }
        }
        doSend(pair);
        return pair.second;
    }

    private void flushPendingSends() {
        synchronized (pendingSends) {
            Pair<MessageType, SettableFuture<Void>> pair = null;
            // Drained in insertion order onto the single send thread, so queued messages go out
            // before any message sent after sendReady becomes true.
            while ((pair = pendingSends.poll()) != null) {
                doSend(pair);
            }
            sendReady = true;
        }
    }

    void initJoinRoomPolling(MeetingStates.CallInfo _roomInfo) {
        if (_roomInfo == null || TextUtils.isEmpty(_roomInfo.msgDownloadUrl)) {
            DoNetworkManager.getLogger().logDebug("VideoConsultPollingMessenger", "initJoinRoomPolling failed! info: " + _roomInfo);
            Toasts.showDebug("initJoinRoomPolling failed!" + _roomInfo);
            return;
        }

        // roomInfo must be set before flushing, because each send reads its ids and token from it.
        roomInfo = _roomInfo;
        logger.logWarning("VideoConsultPollingMessenger", "start VideoConsultPollingMessenger: " + roomInfo.callId);

        flushPendingSends();
        baseUrl = _roomInfo.msgDownloadUrl;
        startPollingFrom(_roomInfo.msgOffset);
    }

    /**
     * Example: starting at hi 10 fetches 10 and 11 and leaves msgOffset.hi at 11, so the two
     * chains next take 12 and 13, in whichever order they succeed.
     */
    private void startPollingFrom(DoNetworkCall.MsgOffset msgOffset) {
        this.msgOffset = msgOffset;
        logDebug("initJoinRoomPolling onSuccess! Set mCanPolling true");
        polling = true;
        // A fresh object, so publishing restarts from the given offset rather than from where a
        // previous run stopped.
        firstMsgOffset = new Live.MessageOffset();
        firstMsgOffset.hi = this.msgOffset.hi;

        for(int i = 0; i < 2; i++) {
            fetchMessage(NetworkMessage.Priority.HI, this.msgOffset.hi++);
        }
        this.msgOffset.hi-= 1;
    }

    /**
     * Works only after initJoinRoomPolling, since it reuses roomInfo and baseUrl; stopPolling
     * cancels pending sends, while sendReady stays true.
     */
    synchronized void restartPolling(DoNetworkCall.MsgOffset offset) {
        VideoConsultationUtility.Logger2.logInfo(TAG, "[restartPolling]");

        if (roomInfo == null) {
            VideoConsultationUtility.Logger2.logErrorMessage(TAG, "Restart failed, can not restart before init");
            return;
        }

        stopPolling();
        startPollingFrom(offset);
    }

    private void doSend(final Pair<MessageType, SettableFuture<Void>> pair) {
        VideoConsultationUtility.Logger2.logInfo(TAG, "sendMsg");
        final MessageType message = pair.first;
        final SettableFuture<Void> future = pair.second;
        // The blocking get() runs on sendExecutor; success or failure is reported on the main
        // thread, and the caller's future is completed either way.
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                DoNetworkCall.sendMsg(
                        roomInfo.isGuest,
                        roomInfo.callId,
                        roomInfo.callToken,
                        roomInfo.participantId,
                        roomInfo.userId,
                        MessageSerializer.getType(message.getClass()),
                        MessageSerializer.gson.toJson(message)
                ).get();
            }
        }).subscribeOn(Schedulers.from(sendExecutor)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                VideoConsultationUtility.Logger2.logInfo(TAG, "send message succeed: " + message);
                future.set(null);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Toasts.showDebug("send message failed: " + e + "\nmessage:" + message);
                VideoConsultationUtility.Logger2.logErrorMessage(TAG, "send message failed: " + e + "\nmessage:" + message);
                future.setException(e);
            }
        });
    }

    private void fetchMessage(final NetworkMessage.Priority priority, final long msgOffset) {
        // Each offset gets its own file under the download dir, named by priority and offset, and
        // the URL mirrors that layout under baseUrl.
        final String path = NetworkManager.getDownloadDir() + File.separator + TAG + File.separator + priority.getName() + File.separator + msgOffset;
        final File dstFile = new File(path);
        new File(dstFile.getParent()).mkdirs();
        try {
            dstFile.createNewFile();
        } catch (IOException e) {
            VideoConsultationUtility.Logger2.logDebug(TAG, e + "");
        }

        logDebug("fetchMessage start! " + priority.getName() + " " + msgOffset);
        NetworkManager manager = NetworkManager.INSTANCE;
        final FileDownloadTask task = new FileDownloadTask(URI.create(baseUrl + File.separator + priority.getName() + File.separator + msgOffset), dstFile, 10000, 10000);
        // HI packs use the urgent download path; only HI has follow-up logic below, so other
        // priorities are fetched just once.
        final ListenableFuture<File> future = priority == NetworkMessage.Priority.HI ? manager.downloadUrgent(task) : manager.download(task);
        FutureUtils.attach(future, new DefaultFutureCallback<File>() {
            @Override
            public void onSuccess(File result) {
                logDebug("fetchMessage got: " + result.getAbsolutePath());
                try {
                    // parseAndPublish only schedules parsing, so the next fetch in this chain
                    // starts without waiting for the pack to be published.
                    parseAndPublish(priority, msgOffset, result);
                } catch (Throwable t) {
                    logDebug("parseResult(priority, msgOffset, result) priority=" + priority + " msgOffset=" + msgOffset + " result=" + result + " " + t);
                } finally {
                    if (polling) {
                        switch (priority) {
                            case HI:
                                // Runs even when parsing throws; a chain ends only when polling is
                                // false.
                                fetchMessage(priority, ++VideoConsultPollingMessenger.this.msgOffset.hi);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                logDebug("Download failure: " + priority.getName() + " " + msgOffset + " " + t.getMessage());
                try {
                    FileUtils2.deleteRecursively(dstFile);
                } catch (Throwable ex) {
                    logDebug("FileUtils.deleteRecursive(dstFile) dstFile=" + dstFile + " " + ex);
                } finally {
                    if (polling) {
                        switch (priority) {
                            case HI:
                                // An offset above skipOffset is retried after 500 ms in case it
                                // appears later; once it has been skipped as a gap, the chain
                                // moves on to a fresh offset. Example: with skipOffset 5, a failed
                                // fetch of 5 schedules the next unclaimed offset instead of 5
                                // again.
                                if (msgOffset > skipOffset) {
                                    schedulePoll(priority, msgOffset);
                                } else {
                                    schedulePoll(priority, ++VideoConsultPollingMessenger.this.msgOffset.hi);
                                    missedHiCount = 0;
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void cleanup() {
                logDebug("fetchMessage onFinish " + priority.getName() + " " + msgOffset);
            }
        });
    }

    private void parseAndPublish(final NetworkMessage.Priority priority, final long msgOffset, final File messageFile) {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                final Long startNanos = System.nanoTime();
                boolean result = false;
                String json = null;
                try {
                    FileInputStream fin = new FileInputStream(messageFile);
                    // Reads the whole file in one call, sized by available(); if reading fails,
                    // json stays null and is still passed to MessagePack.parse.
                    byte[] buffer = new byte[fin.available()];
                    fin.read(buffer);
                    fin.close();
                    json = new String(buffer, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
                logDebug("Got json message " + priority.getName() + " " + msgOffset + " " + json);
                try {
                    onMessageReceived(priority, msgOffset, MessagePack.parse(json));

                    result = true;
                } catch (InvalidObjectException ex) {
                    Log.d(TAG, "Ignoring " + ex.getMessage() + ": " + json);
                } finally {
                    FileUtils2.deleteRecursively(messageFile);
                    logDebug("publish " + priority.getName() + " " + msgOffset + " need: " + ((System.nanoTime() - startNanos) / 1e6) + "ms");
                }
                return result;
            }
        }.executeOnExecutor(pollExecutor);
    }

    /**
     * Skips messages whose userId compares equal to roomInfo.userId with ==, so those are not
     * republished on the bus.
     */
    private void dispatchMessages(MessagePack messagePack) {
        for (WrappedMessage wrappedMessage : messagePack.getMessages()) {
            if (wrappedMessage.userId != roomInfo.userId)
                publish(wrappedMessage);
        }
    }

    /**
     * Handles HI only; packs of other priorities are ignored.
     */
    private void onMessageReceived(NetworkMessage.Priority priority, long mediumOffset, MessagePack parseResult) {
        if (parseResult == null) {
            return;
        }
        switch (priority) {
            case HI:
                synchronized (pendingMessages) {
                    // A pack ahead of the expected offset counts as a sign of a gap. Example:
                    // expecting 5, packs 6, 7 and 8 raise the count to 3 and wait; pack 9 makes it
                    // 4, so 5 is recorded in skipOffset, the expected offset moves to 6, and the
                    // loop below publishes 6 through 9, leaving 10 expected.
                    if (mediumOffset > firstMsgOffset.hi) {
                        missedHiCount++;
                        if (missedHiCount > 3) {
                            // Too many gaps: skip the missing offset
                            skipOffset = firstMsgOffset.hi;
                            firstMsgOffset.hi++;
                            missedHiCount = 0;
                        }
                    } else if (mediumOffset == firstMsgOffset.hi) {
                        missedHiCount = 0;
                    }
                    // Packs below the expected offset, such as a late copy of a skipped one, are
                    // dropped.
                    if (mediumOffset >= firstMsgOffset.hi) {
                        pendingMessages.put(mediumOffset, parseResult);
                    }
                    logDebug("onMessageReceived: put HI " + mediumOffset + " mFirstMsgOffset.hi: " + firstMsgOffset.hi);
                    // Publish pending HI message
                    while (pendingMessages.containsKey(firstMsgOffset.hi)) {
                        MessagePack mm = pendingMessages.remove(firstMsgOffset.hi);
                        logDebug("onMessageReceived: publish HI " + firstMsgOffset.hi);
                        if (mm != null) {
                            dispatchMessages(mm);
                        }
                        firstMsgOffset.hi++;
                    }
                }
                break;
        }
    }

    private synchronized void schedulePoll(final NetworkMessage.Priority priority, final long msgOffset) {
        switch (priority) {
            case HI:
                pollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        logDebug("startPolling hi " + msgOffset);
                        fetchMessage(NetworkMessage.Priority.HI, msgOffset);
                    }
                };
                // The retry runs on the handler thread after 500 ms and re-enters fetchMessage
                // with the same or a new offset.
                handler.postDelayed(pollRunnable, 500L);
                break;
        }
    }

    /**
     * Clearing polling first stops the finally blocks of both chains from fetching or scheduling
     * more; the debug line is logged before that, while logging is still enabled.
     */
    private synchronized void stopPolling() {
        logDebug("stopPolling! Set mCanPolling false");
        polling = false;
        NetworkManager.INSTANCE.cancelDownloads();
        handler.removeCallbacks(pollRunnable);
        handler.removeCallbacksAndMessages(null);
        pendingMessages.clear();
        synchronized (pendingSends) {
            Pair<MessageType, SettableFuture<Void>> pair;
            while ((pair = pendingSends.poll()) != null) {
                // Callers waiting on queued sends see a cancelled future rather than one that
                // never completes.
                pair.second.cancel(false);
            }
        }
        pendingSends.clear();
    }

    /**
     * Because polling gates output, nothing is logged before polling starts or after it stops.
     */
    private void logDebug(String log) {
        // Only log while polling is active
        if (!polling)
            return;

        if (logger != null) {
            logger.logWarning("VideoConsultPollingMessenger", "Debug Log:" + log);
        }
    }

    @Override
    public void close() {
        // Logs before stopPolling, since logging stops once polling is false.
        logDebug("close VideoConsultPollingMessenger: " + (roomInfo == null ? "never init." : roomInfo.callId));
        stopPolling();
        super.close();
    }
}
