/*
 * Receives a live room's messages by downloading numbered files over three priority channels (HI,
 * ME, LO), publishes them through the MessageBus, and sends outgoing messages for the same live
 * id. The constructor passes the join response to initJoinRoomPolling. That method releases
 * messages held by enqueueMessage, records the download base URL and starting offsets, and opens
 * two fetches per channel. Each fetched file is read on a shared pool, parsed, and passed to
 * onMessageReceived, which dispatches LO at once but puts ME and HI back in offset order first.
 * Successful fetches advance a shared offset counter, failed ones are retried through
 * schedulePolling after 500 ms, and close stops all of it.
 */
package app.daltarex.pages.live.message;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.exoplayer2.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.LivePlayers;
import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.Message;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.model.network.NetworkMessage;
import ycl.daltarex.model.network.downloader.task.FileDownloadTask;
import ycl.socket.MessageBus;
import app.socket.msg.MessageSerializer;
import app.socket.msg.MessageType;
import app.socket.msg.ParsedMessage;

public class LivePollingMessenger extends MessageBus {

    private static final String TAG = "LivePollingMessenger";
    /**
     * Shared by all instances. Up to 20 message files are read and parsed at once, so ME and HI
     * results can finish out of order, which onMessageReceived corrects.
     */
    private static final Executor poolExecutor = Executors.newFixedThreadPool(20);
    /**
     * A single thread shared by all instances, so sends run one at a time in the order
     * sendMessageAsync submits them; this keeps flushed pending messages ahead of later ones.
     */
    private static final Executor sendExecutor = Executors.newFixedThreadPool(1);
    /**
     * Static and shared, and SimpleDateFormat keeps internal state while formatting, so the debug
     * view formats under a lock on this object.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US);
    private final Logger2 logger = LivePlayers.getCachedPlayerLogger();

    private final long liveId;
    /**
     * Becomes true only once flushPending has emptied the queue; until then enqueueMessage parks
     * messages in pendingMessages.
     */
    private volatile boolean ready;

    private final Queue<MessageType> pendingMessages = new ArrayDeque<>();

    /**
     * Each start offset marks, per channel, an offset that polling has already given up on; a
     * failed fetch at or below it moves on instead of retrying. While a start offset is -1,
     * failures at offset 0 or higher are retried.
     */
    private volatile long loStartOffset = -1;
    private final SortedMap<Long, ParsedMessage> loMessages = Collections.synchronizedSortedMap(new TreeMap<Long, ParsedMessage>());

    private volatile long meStartOffset = -1;
    private final SortedMap<Long, ParsedMessage> meMessages = Collections.synchronizedSortedMap(new TreeMap<Long, ParsedMessage>());

    private volatile long hiStartOffset = -1;
    private final SortedMap<Long, ParsedMessage> hiMessages = Collections.synchronizedSortedMap(new TreeMap<Long, ParsedMessage>());

    /**
     * msgOffset holds, per channel, the highest offset handed to fetchMessage so far;
     * firstMsgOffset holds the next ME and HI offset waiting to be dispatched.
     */
    private volatile Live.MessageOffset msgOffset;
    private volatile Live.MessageOffset firstMsgOffset;
    /**
     * Set by initJoinRoomPolling and cleared by stopPolling; download callbacks check it before
     * starting the next fetch, and log drops output while it is false.
     */
    private volatile boolean canPolling;
    /**
     * Each instance keeps its own counters.
     */
    private int meSkipCount = 0;
    /**
     * Count arrivals of later offsets while the awaited one is missing; reset when that offset
     * arrives, is skipped, or a fetch failure moves polling past a start offset.
     */
    private int loSkipCount = 0;
    private int hiSkipCount = 0;

    /**
     * Holds the most recently posted delayed fetch per channel so stopPolling can remove it.
     */
    private Runnable loPollTask;

    private Runnable mePollTask;

    private Runnable hiPollTask;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this messenger, which therefore needs one.
     */
    private final Handler handler = new Handler();

    /**
     * Base URL from the join response; each fetch appends the channel name and offset.
     */
    private String downloadUrl;

    private WeakReference<Activity> activityRef;
    private ScrollView debugScroll;
    private TextView debugText;

    /**
     * Polling is started from the constructor, so resp must already carry downloadUrl and
     * msgOffset.
     */
    public LivePollingMessenger(long liveId, Live.JoinLiveResponse resp) {
        this.liveId = liveId;
        initPolling(resp);
        if (logger != null)
            logger.log("start LivePollingMessenger:" + liveId);
    }

    /**
     * The type is checked before anything is queued. The second test of ready inside the lock
     * pairs with flushPending: a message either enters the queue before the drain ends or is sent
     * directly once ready is set.
     */
    public void enqueueMessage(MessageType msg) {
        MessageSerializer.validateType(msg.getClass());

        if (!ready) {
            synchronized (pendingMessages) {
                if (!ready) {
                    pendingMessages.add(msg);
                    return;
                }
            }
        }

        sendMessageAsync(msg);
    }

    /**
     * Looks up the debug views right away, so the referenced activity must still exist when this
     * is called.
     */
    public void setActivity(WeakReference<Activity> activity) {
        activityRef = activity;
        debugText = activityRef.get().findViewById(R.id.layout_debug_text);
        debugScroll = activityRef.get().findViewById(R.id.layout_debug_scrollview);
    }

    /**
     * Sets ready while still holding the lock after the last poll returns null, so no
     * enqueueMessage call can add a message that would be left in the queue.
     */
    private void flushPending() {
        synchronized (pendingMessages) {
            for (; ; ) {
                MessageType msg = pendingMessages.poll();
                if (msg != null) {
                    sendMessageAsync(msg);
                } else {
                    ready = true;
                    break;
                }
            }
        }
    }

    /**
     * Wraps the already known response in a completed future so join handling runs through a
     * callback; a failure is only logged.
     */
    private void initPolling(Live.JoinLiveResponse resp) {
        FutureUtils.attach(Futures.immediateFuture(resp), new FutureCallback<Live.JoinLiveResponse>() {
            @Override
            public void onSuccess(Live.JoinLiveResponse input) {
                initJoinRoomPolling(input);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, t.getMessage());
            }
        });
    }

    /**
     * Two offsets per channel are requested up front, then each counter is stepped back so it
     * names the last offset requested. Example: hi = 10 fetches 10 and 11, the counter reaches 12
     * and ends at 11; each later success raises it, so two downloads per channel stay in flight.
     * firstMsgOffset copies the start values so ME and HI dispatch from the first offset.
     */
    private void initJoinRoomPolling(Live.JoinLiveResponse resp) {
        flushPending();
        downloadUrl = resp.downloadUrl;
        msgOffset = resp.msgOffset;
        log("initJoinRoomPolling onSuccess! Set mCanPolling true");
        canPolling = true;
        firstMsgOffset = new Live.MessageOffset();
        firstMsgOffset.lo = msgOffset.lo;
        firstMsgOffset.me = msgOffset.me;
        firstMsgOffset.hi = msgOffset.hi;
        for (int i = 0; i < 2; i++) {
            fetchMessage(NetworkMessage.Priority.HI, msgOffset.hi++);
            fetchMessage(NetworkMessage.Priority.ME, msgOffset.me++);
            fetchMessage(NetworkMessage.Priority.LO, msgOffset.lo++);
        }
        msgOffset.hi--;
        msgOffset.me--;
        msgOffset.lo--;
    }

    /**
     * Returns a future that is set only when a non-null response arrives; when the send throws one
     * of the caught exceptions, this future is not completed.
     */
    private ListenableFuture<Message.BaseResponse> sendMessageAsync(MessageType message) {
        final SettableFuture<Message.BaseResponse> future = SettableFuture.create();

        new AsyncTask<Object, Void, Message.BaseResponse>() {
            @Override
            protected Message.BaseResponse doInBackground(Object[] objects) {
                return sendInBackground(objects);
            }

            @Override
            protected void onPostExecute(Message.BaseResponse baseResponse) {
                handleResponse(baseResponse);
            }

            protected Message.BaseResponse sendInBackground(Object... params) {

                try {
                    // Blocks the send thread on get() until the send chain finishes; the then step
                    // only logs and passes the response through.
                    return NetworkMessage.sendMessage(
                            DaltaRex.getAccount().getUserId(),
                            liveId,
                            MessageSerializer.getType(message.getClass()),
                            message)
                            .then(new PromisedTask<Message.BaseResponse, Void, Message.BaseResponse>() {
                                @Override
                                protected Message.BaseResponse run(Message.BaseResponse baseResponse) {
                                    log("sendMsg:\ufffd@" + message);
                                    return baseResponse;
                                }
                            })
                            .get();
                } catch (InterruptedException | PromisedTask.TaskError | CancellationException e) {
                    Log.e(TAG, "", e);
                    return null;
                }
            }

            protected void handleResponse(Message.BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                if (baseResponse != null) {
                    future.set(baseResponse);
                }
                // With the developer status view on, the status is shown only while the activity
                // passed to setActivity is still available.
                final Activity activity = activityRef != null ? activityRef.get() : null;
                if (DaltaRexPrefs.isDeveloperShowPlayerStatusView() && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (debugText == null || debugScroll == null) {
                                return;
                            }
                            debugScroll.setVisibility(View.VISIBLE);

                            Date now = new Date();
                            synchronized (timeFormat) {
                                debugText.setText(debugText.getText() + "\n[" + timeFormat.format(now) + "] " + message);
                            }

                            // Posting the scroll lets the new text be laid out first, so
                            // fullScroll reaches the real bottom.
                            debugScroll.post(
                                    new Runnable() {
                                        public void run() {
                                            debugScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                        }
                                    });
                        }
                    });
                }
            }
        }.executeOnExecutor(sendExecutor);

        return future;
    }

    private void fetchMessage(final NetworkMessage.Priority priority, final long offset) {
        // Each download gets its own file at <download dir>/LivePollingMessenger/<channel
        // name>/<offset>, created empty before the request; readMessageFile deletes it after
        // parsing and onFailure deletes it on error.
        String filePath = NetworkManager.getDownloadDir() + File.separator + "LivePollingMessenger" + File.separator + priority.getName() + File.separator + offset;
        final File target = new File(filePath);
        new File(target.getParent()).mkdirs();
        try {
            target.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        log("fetchMessage start! " + priority.getName() + " " + offset);
        // The remote URL mirrors the local layout: downloadUrl, then channel name, then offset.
        final FileDownloadTask task = new FileDownloadTask(URI.create(downloadUrl + File.separator + priority.getName() + File.separator + offset), target, 10000, 10000);
        ListenableFuture<File> future;
        NetworkManager network = NetworkManager.INSTANCE;
        // HI downloads go through the urgent download path of NetworkManager.
        if (priority == NetworkMessage.Priority.HI) {
            future = network.downloadUrgent(task);
        } else {
            future = network.download(task);
        }
        FutureUtils.attach(future, new FutureCallback<File>() {

            @Override
            public void onSuccess(File file) {
                handleFetchedFile(file);
            }

            private void handleFetchedFile(File file) {
                log("fetchMessage got: " + file.getAbsolutePath());

                readMessageFile(priority, offset, file);

                // Parsing runs on its own, so the next fetch starts without waiting for it. LO
                // waits 500 ms before its next fetch while ME and HI fetch at once, and the next
                // offset comes from the shared counter rather than offset + 1, so each success
                // extends the pipeline to the next unrequested offset.
                if (canPolling) {
                    switch (priority) {
                        case LO:
                            schedulePolling(priority, ++msgOffset.lo);
                            break;
                        case ME:
                            fetchMessage(priority, ++msgOffset.me);
                            break;
                        case HI:
                            fetchMessage(priority, ++msgOffset.hi);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                FileUtils2.deleteRecursively(target);
                log("Download failure: " + priority.getName() + " " + offset + " " + t.getMessage());

                // A failed offset is retried after 500 ms unless it is at or below the channel's
                // start offset, meaning onMessageReceived already skipped past it; then polling
                // moves to the next unrequested offset and the skip count restarts.
                if (canPolling) {
                    switch (priority) {
                        case LO:
                            // reach the first of lo
                            if (offset <= loStartOffset) {
                                schedulePolling(priority, ++msgOffset.lo);
                                loSkipCount = 0;
                            } else
                                schedulePolling(priority, offset);
                            break;
                        case ME:
                            // reach the first of me
                            if (offset <= meStartOffset) {
                                schedulePolling(priority, ++msgOffset.me);
                                meSkipCount = 0;
                            } else
                                schedulePolling(priority, offset);
                            break;
                        case HI:
                            // reach the first of hi
                            if (offset <= hiStartOffset) {
                                schedulePolling(priority, ++msgOffset.hi);
                                hiSkipCount = 0;
                            } else
                                schedulePolling(priority, offset);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private void readMessageFile(final NetworkMessage.Priority priority, final long offset, final File file) {
        new AsyncTask<Object, Void, Boolean>() {
            // Reads the file in one read sized by available(), decodes it as UTF-8 and parses it;
            // an InvalidObjectException from parse is logged and the message dropped. The finally
            // block deletes the file whatever the outcome.
            protected Boolean readInBackground(Object... params) {
                Long startTime = System.nanoTime();
                String json = null;
                try {
                    try (InputStream is = new FileInputStream(file)) {
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        json = new String(buffer, "UTF-8");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
                log("Got json message " + priority.getName() + " " + offset + " " + json);
                try {
                    onMessageReceived(priority, offset, ParsedMessage.parse(json));
                    return true;
                } catch (InvalidObjectException e) {
                    Log.d(TAG, "Ignoring " + e.getMessage() + ": " + json);
                    return false;
                } finally {
                    FileUtils2.deleteRecursively(file);
                    // Elapsed nanoseconds divided by 1,000,000 give milliseconds.
                    log("publish " + priority.getName() + " " + offset + " need: " + (System.nanoTime() - startTime) / 1000000.0 + "ms");
                }
            }

            @Override
            protected Boolean doInBackground(Object[] objects) {
                return readInBackground(objects);
            }
        }.executeOnExecutor(poolExecutor);
    }

    /**
     * LO is dispatched as it arrives, in whatever order reads finish. ME and HI are buffered by
     * offset and dispatched only as a contiguous run starting at firstMsgOffset.
     */
    private void onMessageReceived(NetworkMessage.Priority priority, long offset, ParsedMessage message) {
        if (message == null)
            return;
        switch (priority) {
            case LO:
                dispatchMessages(message);
                break;
            case ME:
                synchronized (meMessages) {
                    // An awaited offset that keeps not arriving is given up: on the second later
                    // arrival (count above 1) it becomes meStartOffset and is passed over.
                    // Example: awaiting 5, offset 6 arrives (count 1) and is stored, 7 arrives
                    // (count 2), so 5 is skipped, 6 and 7 are dispatched and 8 is awaited.
                    if (offset > firstMsgOffset.me) {
                        meSkipCount++;
                        if (meSkipCount > 1) {
                            meStartOffset = firstMsgOffset.me;
                            firstMsgOffset.me++;
                            meSkipCount = 0;
                        }
                    } else if (offset == firstMsgOffset.me) {
                        meSkipCount = 0;
                    }

                    // Offsets below the awaited one were already dispatched or skipped, so they
                    // are dropped.
                    if (offset >= firstMsgOffset.me)
                        meMessages.put(offset, message);
                    log("onMessageReceived: put ME " + offset + " mFirstMsgOffset.me: " + firstMsgOffset.me);
                    while (meMessages.containsKey(firstMsgOffset.me)) {
                        ParsedMessage msg = meMessages.remove(firstMsgOffset.me);
                        log("onMessageReceived: publish ME " + firstMsgOffset.me);
                        dispatchMessages(msg);
                        firstMsgOffset.me++;
                    }
                }
                break;
            case HI:
                synchronized (hiMessages) {
                    if (offset > firstMsgOffset.hi) {
                        hiSkipCount++;
                        // HI waits longer: the awaited offset is skipped only on the fourth later
                        // arrival (count above 3) without it.
                        if (hiSkipCount > 3) {
                            hiStartOffset = firstMsgOffset.hi;
                            firstMsgOffset.hi++;
                            hiSkipCount = 0;
                        }
                    } else if (offset == firstMsgOffset.hi) {
                        hiSkipCount = 0;
                    }

                    if (offset >= firstMsgOffset.hi)
                        hiMessages.put(offset, message);
                    log("onMessageReceived: put HI " + offset + " mFirstMsgOffset.hi: " + firstMsgOffset.hi);
                    while (hiMessages.containsKey(firstMsgOffset.hi)) {
                        ParsedMessage msg = hiMessages.remove(firstMsgOffset.hi);
                        log("onMessageReceived: publish HI " + firstMsgOffset.hi);
                        dispatchMessages(msg);
                        firstMsgOffset.hi++;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Synchronized so writes to the three task fields from different callback threads do not
     * overlap; each call replaces the channel's field with the newest task, which runs after 500
     * ms.
     */
    private synchronized void schedulePolling(final NetworkMessage.Priority priority, final long offset) {
        switch (priority) {
            case LO:
                loPollTask = new Runnable() {
                    @Override
                    public void run() {
                        log("startPolling lo " + offset);
                        fetchMessage(priority, offset);
                    }
                };
                handler.postDelayed(loPollTask, 500);
                break;
            case ME:
                mePollTask = new Runnable() {
                    @Override
                    public void run() {
                        log("startPolling me " + offset);
                        fetchMessage(priority, offset);
                    }
                };
                handler.postDelayed(mePollTask, 500);
                break;
            case HI:
                hiPollTask = new Runnable() {
                    @Override
                    public void run() {
                        log("startPolling hi " + offset);
                        fetchMessage(priority, offset);
                    }
                };
                handler.postDelayed(hiPollTask, 500);
                break;
            default:
                break;
        }
    }

    /**
     * canPolling is cleared first so download callbacks still in flight start no new fetch.
     * cancelDownloads and clearDownloads act on the shared NetworkManager instance,
     * removeCallbacksAndMessages(null) drops all remaining posts on this handler including older
     * poll tasks no longer held in the fields, and buffered ME and HI messages are discarded
     * without dispatch.
     */
    private synchronized void stopPolling() {
        log("stopPolling! Set mCanPolling false");
        canPolling = false;

        NetworkManager.INSTANCE.cancelDownloads();
        NetworkManager.INSTANCE.clearDownloads();

        handler.removeCallbacks(loPollTask);
        handler.removeCallbacks(mePollTask);
        handler.removeCallbacks(hiPollTask);
        handler.removeCallbacksAndMessages(null);

        loMessages.clear();
        meMessages.clear();
        hiMessages.clear();
    }

    private void log(String message) {
        // Nothing is logged before initJoinRoomPolling sets canPolling or after stopPolling clears
        // it.
        if (!canPolling) return;
        if (logger != null)
            logger.log(message);
    }

    @Override
    public void close() {
        log("close LivePollingMessenger:" + liveId);
        if (logger != null)
            logger.flush();

        stopPolling();
        super.close();
    }
}
