/*
 * Replays the messages of a recorded live session in step with a video player. messageOffsets maps
 * replay times in milliseconds to per-priority message counters. seekTo clears the queue, finds
 * the counters around the position, fetches those messages over HTTP, and queues caption,
 * slide-change and look-change messages. A 500 ms handler loop reads the player position. On a
 * background task, dispatchDue moves to the next offset entry, builds heart messages from the
 * growth in totalHearts, and dispatches every queued message that is due. Heart totals, or the
 * plain position when there are none, are delivered to the callback through the handler.
 */
package app.daltarex.pages.live.message;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.exoplayer2.ui.PlayerController;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import daltarex.DaltaRex;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.model.network.NetworkMessage;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.socket.MessageBus;
import app.socket.msg.CaptionMessage;
import app.socket.msg.CaptionMessage.CaptionTransformer;
import app.socket.msg.HeartMessage;
import app.socket.msg.MessageSerializer;
import app.socket.msg.MessageType;
import app.socket.msg.ParsedMessage;

public class ReplayMessenger extends MessageBus
{
    private final String logTag = "ReplayMessenger";
    private final long liveId;
    private final Uri baseUri;
    /**
     * Keys are in milliseconds, since the constructor multiplies the builder's second-based keys
     * by 1000. The TreeMap iterates them in ascending time order.
     */
    private final Map<Integer, Live.MessageOffset> messageOffsets = new TreeMap<>();
    /**
     * Keys are in seconds. slideIndexAt expects entries to iterate in ascending key order, and the
     * same applies to looks.
     */
    private final Map<Integer, Live.GetStaticLiveInfoResponse.Slide> slides;
    private final Map<Integer, Live.GetStaticLiveInfoResponse.LookInfo> looks;
    /**
     * Filled by network, caption, slide, look and heart producers on different threads, so every
     * access locks on it.
     */
    private final Queue<ParsedMessage> pendingMessages = new PriorityQueue<>(3, new Comparator<ParsedMessage>(){
        @Override public int compare(ParsedMessage o1, ParsedMessage o2){
            return compareVideoTime(o1, o2);
        }
        public int compareVideoTime(ParsedMessage o1, ParsedMessage o2){
            return o1.videoTime.compareTo(o2.videoTime);
        }
    });
    /**
     * Next message number to fetch for each priority. pushOffsetMessages fetches from here up to
     * an entry's counters and moves these values past them.
     */
    private final Live.MessageOffset nextOffset = new Live.MessageOffset();
    private Iterator<Map.Entry<Integer, Live.MessageOffset>> offsetIterator;
    /**
     * The next offset entry whose key the playback position has yet to reach. It becomes null once
     * the iterator runs out.
     */
    private Map.Entry<Integer, Live.MessageOffset> currentEntry;
    private PlayerController player;
    private Function<Long, Void> callback;
    /**
     * True when the offset chosen by the last seekTo carried totalHearts. It decides whether the
     * callback receives heart totals or the position.
     */
    private boolean hasTotalHearts;
    private final Handler handler = new Handler();
    private final AtomicLong heartCount = new AtomicLong();
    private List<CaptionTransformer> captions = new ArrayList<>();
    private long position;
    /**
     * Reposts itself every 500 ms even while paused, but only ticks when the player is playing.
     * stop() removes it.
     */
    private final Runnable pollRunnable = new Runnable()
    {
        @Override public void run()
        {
            if(player != null && player.isPlaying())
            {
                onPositionTick(player.getCurrentPosition());
            }
            handler.postDelayed(pollRunnable, 500);
        }
    };

    public void setCaptions(List<CaptionTransformer> captions) {
        this.captions = captions;
    }

    /**
     * Queues a change-slide message for the slide active at pos and for every later slide. Each is
     * stamped with its key in seconds, so the active slide is dispatched on the next tick.
     */
    private void queueSlideMessages(int pos) {
        int slideIndex = slideIndexAt(pos);
        int idx = 0;
        for (Map.Entry<Integer, Live.GetStaticLiveInfoResponse.Slide> entry : slides.entrySet()) {
            if (idx++ >= slideIndex) {
                String json = "{\"host\":[ { \"action\":\"" + MessageDispatcher.HostMessageAction.CHANGE_SLIDE.getAction() + "\", " +
                        "\"info\":{\"fileId\":" + entry.getValue().fileId + "}} ]}";
                try {
                    ParsedMessage message = ParsedMessage.parse(json);
                    message.videoTime = entry.getKey();
                    synchronized (pendingMessages) {
                        pendingMessages.add(message);
                    }
                } catch (InvalidObjectException e) {
                    Log.e(logTag, "", e);
                }
            }
        }
    }

    public void sendMessage( MessageType message, int priority) {
        NetworkMessage.send(DaltaRex.getAppContext(), liveId, MessageSerializer.getType(message.getClass()), message, priority);
    }

    /**
     * Same pattern as queueSlideMessages, but each message carries a copy of the look's GUID, URL,
     * type and makeups, built as TryLookData and parsed from its string form.
     */
    private void queueLookMessages(int pos) {

        int lookIndex = lookIndexAt(pos);
        int idx = 0;
        for (Map.Entry<Integer, Live.GetStaticLiveInfoResponse.LookInfo> entry : looks.entrySet()) {
            if (idx++ >= lookIndex) {

                TryLookData tryLookData = new TryLookData();
                ActionData actionData = new ActionData();
                actionData.action = MessageDispatcher.HostMessageAction.CHANGE_LOOK.getAction();
                actionData.info = new Live.GetStaticLiveInfoResponse.LookInfo();
                actionData.info.lookGUID = entry.getValue().lookGUID;
                actionData.info.downloadUrl = entry.getValue().downloadUrl;
                actionData.info.currentType = entry.getValue().currentType;
                actionData.info.makeups = entry.getValue().makeups;
                tryLookData.host.add(actionData);

                String json = tryLookData.toString();
                try {
                    ParsedMessage message = ParsedMessage.parse(json);
                    message.videoTime = entry.getKey();
                    synchronized (pendingMessages) {
                        pendingMessages.add(message);
                    }
                } catch (InvalidObjectException e) {
                    Log.e(logTag, "", e);
                }
            }
        }
    }

    /**
     * Returns the index of the last entry whose key in seconds is at or before pos. Example: keys
     * 0, 30 and 60 with pos 45000 give 1. A pos before the first key gives 0, and a pos past every
     * key gives size-1. An empty map also gives 0.
     */
    private int lookIndexAt(int pos) {
        int idx = 0;
        for (Map.Entry<Integer, Live.GetStaticLiveInfoResponse.LookInfo> entry : looks.entrySet()) {
            if (pos < (entry.getKey() * 1000)) {
                idx -= 1;
                return idx > 0 ? idx : 0;
            } else {
                idx++;
            }
        }

        return looks.size() - 1 > 0 ? looks.size() - 1 : 0;
    }

    /**
     * Works like lookIndexAt, but over slides.
     */
    private int slideIndexAt(int pos) {
        int idx = 0;
        for (Map.Entry<Integer, Live.GetStaticLiveInfoResponse.Slide> entry : slides.entrySet()) {
            if (pos < (entry.getKey() * 1000)) {
                idx -= 1;
                return idx > 0 ? idx : 0;
            } else {
                idx++;
            }
        }

        return slides.size() - 1 > 0 ? slides.size() - 1 : 0;
    }

    /**
     * Rebuilds all queued state for a jump to pos in milliseconds. Example: keys 0, 10000 and
     * 20000 with pos 15000 pick the entry at 10000. If its ME count is 12, ME messages 7 to 12 are
     * fetched along with the single latest HI and LO message, and currentEntry becomes the entry
     * at 20000.
     */
    public void seekTo(int pos)
    {
        synchronized (pendingMessages) {
            // Messages queued for the old position are thrown away before anything is queued for
            // the new one.
            pendingMessages.clear();
        }

        offsetIterator = messageOffsets.entrySet().iterator();
        currentEntry = null;
        // Walks forward to the first entry after pos, remembering the last entry at or before it.
        // If pos is at or past every key, nothing is fetched and currentEntry ends up as the last
        // entry.
        for(Map.Entry<Integer, Live.MessageOffset> entry; offsetIterator.hasNext(); ) {
            entry = offsetIterator.next();
                if (pos >= entry.getKey()) {
                    currentEntry = entry;
                    continue;
                } else {
                    Live.MessageOffset offset = (currentEntry != null ? currentEntry.getValue() : entry.getValue());

                    nextOffset.hi = offset.hi;
                    // Only the medium-priority counter is moved back five messages, clamped at 0,
                    // so a few recent messages are replayed. HI and LO restart at the entry's own
                    // counters.
                    nextOffset.me = Math.max(0, offset.me - 5);
                    nextOffset.lo = offset.lo;

                    hasTotalHearts = offset.totalHearts != null;
                    if (hasTotalHearts) {
                        heartCount.set(offset.totalHearts);
                        handler.post(new ValueCallbackRunnable(heartCount.get(), callback));
                    } else {
                        handler.post(new ValueCallbackRunnable(position, callback));
                    }

                    // Fetches nothing when no entry lies at or before pos, because
                    // pushOffsetMessages returns early for null.
                    pushOffsetMessages(currentEntry);
                    currentEntry = entry;
                    break;
                }
        }
        // Caption, slide and look messages are queued on every seek, whichever branch the loop
        // took.
        queueCaptionMessages(pos);
        queueSlideMessages(pos);
        queueLookMessages(pos);
    }

    public void queueCaptionMessages(int pos) {
        for (int i = 0; i< captions.size(); ++i) {
            CaptionTransformer caption = captions.get(i);
            // Queues every caption that starts no more than 3 s before pos, and all later ones.
            // Example: pos 10000 keeps a caption at 7 s (difference 3000) and skips one at 6 s
            // (difference 4000). Captions that fail to parse are skipped silently.
            if (caption != null && caption.videoTime != null && (long) pos - (caption.videoTime * 1000) <= 3000) {
                try {
                    ParsedMessage message = ParsedMessage.parse(captions.get(i).flushCaption());
                    if (message != null && message.videoTime != null)
                        synchronized (pendingMessages) {
                            pendingMessages.add(message);
                        }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * Removes every queued message that holds at least one CaptionMessage, whatever else it holds.
     */
    public void removeCaptionMessages() {
        synchronized (pendingMessages) {
            Iterator<ParsedMessage> iterator = pendingMessages.iterator();

            while (iterator.hasNext()) {
                ParsedMessage m = iterator.next();

                if (!m.messagesOf(CaptionMessage.class).isEmpty())
                    iterator.remove();
            }
        }
    }

    /**
     * At the end of the offsets, currentEntry is set to null so that dispatchDue stops advancing.
     * Otherwise the next entry becomes current and its messages are fetched straight away.
     */
    private void advanceOffset()
    {
        if(!offsetIterator.hasNext())
        {
            currentEntry = null;
            return;
        }
        pushOffsetMessages(currentEntry = offsetIterator.next());
    }

    private void pushOffsetMessages(Map.Entry<Integer, Live.MessageOffset> entry)
    {
        if(entry == null)
        {
            return;
        }
        Live.MessageOffset offsetValue = entry.getValue();

        // Fetches every message number up to and including the entry's counter. Example:
        // nextOffset.hi 3 with an entry hi of 5 fetches 3, 4 and 5 and leaves nextOffset.hi at 6.
        while(nextOffset.hi <= offsetValue.hi)
        {
            fetchMessage(NetworkMessage.Priority.HI, nextOffset.hi++);
        }

        while(nextOffset.me <= offsetValue.me)
        {
            fetchMessage(NetworkMessage.Priority.ME, nextOffset.me++);
        }

        while(nextOffset.lo <= offsetValue.lo)
        {
            fetchMessage(NetworkMessage.Priority.LO, nextOffset.lo++);
        }
    }

    /**
     * A single request with no retries. The parsed result is added to the queue asynchronously, so
     * arrival order does not follow message number.
     */
    private void fetchMessage(final NetworkMessage.Priority priority, Long msgNum)
    {
        // <baseUri>/<priority path>/<message number>
        Uri.Builder builder = baseUri
                .buildUpon()
                .appendPath(priority.getPath())
                .appendPath(msgNum.toString());

        NetTask.getNoRetry()
                .executeOn(executorFor(priority), new HttpRequest(builder.build().toString()))
                .then(new PromisedTask<NetTask.NetTaskResponse, Void, Void>(){
                    @Override protected Void run(NetTask.NetTaskResponse result)
                    {
                        if(!TextUtils.isEmpty(result.body))
                        {
                            try
                            {
                                ParsedMessage message = ParsedMessage.parse(result.body);
                                if(message != null && message.videoTime != null)
                                {
                                    // Heart messages from the server are cleared here, because
                                    // pushHearts builds heart messages from totalHearts
                                    // differences instead.
                                    if(!CollectionUtils.isEmpty(message.messagesOf(HeartMessage.class)))
                                    {
                                        message.messagesOf(HeartMessage.class).clear();
                                    }
                                    synchronized(pendingMessages)
                                    {
                                        pendingMessages.add(message);
                                    }
                                }
                            }
                            catch(InvalidObjectException ignored)
                            {
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * HI and ME fetches share the high-priority executor, and LO goes to the low-priority one.
     */
    private Executor executorFor(NetworkMessage.Priority priority)
    {
        return priority == NetworkMessage.Priority.HI || priority == NetworkMessage.Priority.ME ?
                NetworkManager.highPriorityExecutor :
                NetworkManager.lowPriorityExecutor;
    }

    private void onPositionTick(final int pos)
    {
        dispatchDue(pos);
    }

    /**
     * Runs its work on a background task, with the current entry captured beforehand and passed in
     * as param.
     */
    private void dispatchDue(final int pos)
    {
        final Map.Entry<Integer, Live.MessageOffset> current = currentEntry;
        new PromisedTask<Map.Entry<Integer, Live.MessageOffset>, Void, Void>() {
            @Override protected Void run(Map.Entry<Integer, Live.MessageOffset> param) throws PromisedTask.TaskError {

                // Once pos reaches the entry's key, its heart total and time in seconds are
                // recorded before advanceOffset replaces currentEntry with the next entry.
                if(param != null && pos >= param.getKey())
                {
                    long preCount = Defaults.orZero(param.getValue().totalHearts);
                    int time = param.getKey() / 1000;
                    advanceOffset();
                    pushHearts(preCount, time);
                }
                synchronized(pendingMessages)
                {
                    Iterator<ParsedMessage> messageIterator = pendingMessages.iterator();
                    while(messageIterator.hasNext())
                    {
                        ParsedMessage message = messageIterator.next();
                        // videoTime is in seconds, pos in milliseconds.
                        if(pos >= message.videoTime * 1000)
                        {
                            dispatchMessages(message);
                            messageIterator.remove();
                        }
                    }
                }

                // currentEntry is read again because advanceOffset may have changed it during this
                // task.
                final Map.Entry<Integer, Live.MessageOffset> latest = currentEntry;
                if(hasTotalHearts && latest != null)
                {
                    heartCount.set(Defaults.orZero(latest.getValue().totalHearts));
                    handler.post(new ValueCallbackRunnable(heartCount.get(), callback));
                }
                return null;
            }

            // Example: the previous entry has 100 hearts and the new currentEntry has 130, so 30
            // heart items are queued with videoTime set to the previous entry's second. No heart
            // messages are added if the total did not grow.
            private void pushHearts(long preCount, int time) {
                final Map.Entry<Integer, Live.MessageOffset> next = currentEntry;
                if (next == null) {
                    return;
                }
                long delta = Defaults.orZero(next.getValue().totalHearts) - preCount;
                if (delta > 0) {
                    HeartMessPack heartMessPack = new HeartMessPack();
                    // The same heartTemplate instance, with no userId set, is repeated delta
                    // times.
                    heartMessPack.heart.addAll(Collections.nCopies((int)delta, heartTemplate));

                    try {
                        ParsedMessage heartMsg = ParsedMessage.parse(heartMessPack.toString());
                        heartMsg.videoTime = time;
                        synchronized(pendingMessages)
                        {
                            pendingMessages.add(heartMsg);
                        }
                    } catch (InvalidObjectException e) {
                        e.printStackTrace();
                    }

                }
            }

        }.execute(current);

    }

    private final HeartMess heartTemplate = new HeartMess();

    /**
     * Polling starts only if the player is already playing. Otherwise start() must be called
     * later.
     */
    public void setPlayer(PlayerController playerController)
    {
        player = playerController;
        if(player.isPlaying())
            start();
    }

    public void start()
    {
        // Removes any pending poll first, so repeated calls keep a single 500 ms loop running.
        stop();
        handler.post(pollRunnable);
    }

    public void stop()
    {
        handler.removeCallbacks(pollRunnable);
    }

    public void setCallback(Function<Long, Void> callback)
    {
        this.callback = callback;
    }

    /**
     * The position is forwarded to the callback only when there are no heart totals to report.
     */
    public void setPosition(long pos)
    {
        position = pos;
        if(!hasTotalHearts)
        {
            handler.post(new ValueCallbackRunnable(position, callback));
        }
    }

    private ReplayMessenger(Builder builder)
    {
        liveId = builder.liveId;
        baseUri = builder.baseUri;
        slides = builder.slides;
        looks = builder.looks;
        captions = builder.captions;

        for(Map.Entry<String, Live.MessageOffset> offset : builder.messageOffsets.entrySet())
        {
            // Turns second-based string keys into millisecond integer keys. For example, "12"
            // becomes 12000.
            messageOffsets.put(Integer.valueOf(offset.getKey()) * 1000, offset.getValue());
        }

        // seekTo runs during construction, so messageOffsets, slides, looks, captions and baseUri
        // must all be set on the Builder before build(). No callback exists yet at this point, and
        // ValueCallbackRunnable skips a null callback.
        seekTo(builder.position);
    }

    public static class Builder
    {
        Long liveId;
        Map<String, Live.MessageOffset> messageOffsets;
        Map<Integer, Live.GetStaticLiveInfoResponse.Slide> slides;
        Map<Integer, Live.GetStaticLiveInfoResponse.LookInfo> looks;
        Map<String, Live.ReplayCaptionOffset> captionOffsets;
        List<CaptionTransformer> captions;
        Uri baseUri;
        /**
         * Starting playback position in milliseconds, passed to seekTo.
         */
        int position;

        public Builder setLiveId(Long liveId)
        {
            this.liveId = liveId;
            return this;
        }

        public Builder setMessageOffsets(Map<String, Live.MessageOffset> offsets)
        {
            this.messageOffsets = offsets;
            return this;
        }

        public Builder setSlides(Map<Integer, Live.GetStaticLiveInfoResponse.Slide> slides)
        {
            this.slides = slides;
            return this;
        }

        public Builder setLooks(Map<Integer, Live.GetStaticLiveInfoResponse.LookInfo> looks)
        {
            this.looks = looks;
            return this;
        }

        public Builder setCaptionOffsets(Map<String, Live.ReplayCaptionOffset> captionOffsets)
        {
            this.captionOffsets = captionOffsets;
            return this;
        }

        public Builder setCaptions(List<CaptionTransformer> captions)
        {
            this.captions = captions;
            return this;
        }

        public Builder setBaseUri(Uri baseUri)
        {
            this.baseUri = baseUri;
            return this;
        }

        public Builder setPosition(int position)
        {
            this.position = position;
            return this;
        }

        public ReplayMessenger build()
        {
            return new ReplayMessenger(this);
        }
    }



    /**
     * JSON shapes parsed into ParsedMessage, a list of heart entries for pushHearts and a list of
     * host actions for look changes.
     */
    static class HeartMessPack extends Model {
        public ArrayList<HeartMess> heart = new ArrayList<>();
    }

    static class HeartMess extends Model {
        public String userId;
    }

    static class TryLookData extends Model {
        public ArrayList<ActionData> host = new ArrayList<>();
    }

    static class ActionData extends Model {
        public String action;
        public Live.GetStaticLiveInfoResponse.LookInfo info;
    }

    /**
     * Captures the value when it is posted, so the callback gets that value even if heartCount or
     * position changes before it runs on the handler's thread.
     */
    private static class ValueCallbackRunnable implements Runnable
    {
        private final long value;
        private final Function<Long, Void> callback;

        ValueCallbackRunnable(final long value, Function<Long, Void> callback)
        {
            this.value = value;
            this.callback = callback;
        }

        @Override public void run()
        {
            if(callback != null)
            {
                callback.apply(value);
            }
        }
    }

}
