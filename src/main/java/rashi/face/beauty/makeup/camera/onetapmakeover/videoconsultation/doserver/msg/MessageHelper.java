/*
 * Moves consultation messages between this app and the remote side over a polling messenger, with
 * a request and acknowledge protocol in both directions. Outgoing requests go through sendRequest,
 * which sends the serialized message and starts a 15-second timer for its action; an incoming ack
 * for that action cancels the timer, and that completes the returned future. Incoming requests
 * wait in pendingMessages and reach listeners one at a time: the head is delivered, and only
 * onSendAck, which replies to the head and removes it, moves on to the next. Listeners are
 * registered per message class, and progress is shown through uiControl status notes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg;

import android.util.Pair;

import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.MeetingStates;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationUIControl;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.GuidMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.InfoMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.MakeupStateMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.ProductMessage;

import ycl.socket.MessageBus;
import app.socket.msg.MessageSerializer;
import app.socket.msg.envelope.DataMessage;
import app.socket.msg.envelope.WrappedMessage;

/**
 * To handle message dispatching
 *
 */
public class MessageHelper {

    private final VideoConsultationUIControl uiControl;
    private final VideoConsultPollingMessenger dispatcher;
    /**
     * Listeners keyed by message class; a listener is reached only when its key is exactly the
     * class a Type names, and sets emptied by removeListener stay in the map.
     */
    private final Map<Class<? extends BaseMessage>, HashSet<MessageListener<? extends BaseMessage>>> listenersByType = new HashMap<>();
    /**
     * At most one timer per action; a new send of the same action replaces the entry while the
     * older timer keeps running.
     */
    private final Map<MessageHelper.Action, io.reactivex.disposables.Disposable> pendingTimeouts = new EnumMap<>(MessageHelper.Action.class);
    /**
     * Received requests waiting for a reply; the head is the one currently delivered to listeners,
     * and it stays until onSendAck polls it or dispatchReceived drops it.
     */
    private final Queue<Pair<Type, BaseMessage>> pendingMessages = new LinkedList<>();

    public MessageHelper(VideoConsultationUIControl uiControl) {
        this.uiControl = uiControl;
        dispatcher = new VideoConsultPollingMessenger();
        // Each data envelope from the messenger is unwrapped and routed into onReceiveMessage.
        dispatcher.subscribe(WrappedMessage.DataWrappedMessage.class, (MessageBus bus, WrappedMessage.DataWrappedMessage payload) -> {
            MessageHelper.this.onReceiveMessage(payload.data);
        });
    }

    public void start(MeetingStates.CallInfo info) {
        dispatcher.initJoinRoomPolling(info);
    }

    public void restartPolling(DoNetworkCall.MsgOffset offset) {
        dispatcher.restartPolling(offset);
    }

    /*
      This message listing can remove not immediately.
     */
    public void addListener(Class<? extends BaseMessage> clazz, MessageListener<? extends BaseMessage> listener) {
        // Adding the same listener twice for one class has no further effect, because the set
        // ignores duplicates.
        if (listenersByType.containsKey(clazz)) {
            Objects.requireNonNull(listenersByType.get(clazz)).add(listener);
        } else {
            listenersByType.put(clazz, new HashSet<>(Collections.singletonList(listener)));
        }
    }

    /*
     This message listing can remove not immediately.
    */
    public void removeListener(Class<? extends BaseMessage> clazz, MessageListener<? extends BaseMessage> listener) {
        // Removing from a class never registered does nothing; because listenersFor iterates a
        // copy, a removal made while a message is being dispatched still lets that message reach
        // the listener.
        if (listenersByType.containsKey(clazz)) {
            Objects.requireNonNull(listenersByType.get(clazz)).remove(listener);
        }
    }

    /**
     * True while any sent request still has its timer running, meaning neither its ack nor its
     * timeout has happened yet.
     */
    public boolean hasPendingSends() {
        return !pendingTimeouts.isEmpty();
    }

    /**
     * <p>
     * Sends message. It sends to receiver and adds to a sending queue
     * which waits receiver send ACK back for each message.
     * </p><p>
     * For each ACK message, it must has corresponding pending message in the queue.
     * Otherwise onSendAck will return exception
     </p>
     * @param message
     * @return future
     */
    public ListenableFuture<Void> sendRequest(final BaseMessage message) {
        // Completed at most once: an ack sets null, a failed transmit or the timer sets an
        // exception, and SettableFuture ignores any later outcome.
        final SettableFuture<Void> result = SettableFuture.create();
        final MessageHelper.Action action = MessageHelper.Action.fromValue(message.action);
        // Every action except NONE has a sending note, so this is true for each action that passes
        // the check below.
        final boolean hasCustomLogic = !(action.sendingNote == -1);

        if (action != MessageHelper.Action.NONE) {

            // Only a failed transmit touches result; a successful transmit leaves it pending until
            // the ack or the timeout.
            FutureUtils.attach(sendMessage(message), new DefaultFutureCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                }

                @Override
                public void onFailure(Throwable t) {
                    result.setException(t);
                }
            });

            if (hasCustomLogic)
                uiControl.showStatus(action.sendingNote);

            // One-slot holder so the timer callback can compare the map entry with its own
            // disposable, which exists only after subscribe returns.
            final io.reactivex.disposables.Disposable[] ownTimeout = new io.reactivex.disposables.Disposable[1];
            // After 15 seconds the completion is observed on the Android main thread; disposing it
            // earlier, as dispatchAck does when an ack arrives, runs the doOnDispose action and
            // resolves result successfully.
            final io.reactivex.disposables.Disposable scheduleDisposable = io.reactivex.Completable.complete()
                    .delay(15, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnDispose(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            result.set(null);
                        }
                    }).subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            // No ack came, so the request fails with a timeout; the map entry is
                            // removed only while it still holds this timer, so a newer send of the
                            // same action keeps its own timeout.
                            result.setException(new TimeoutException("Timeout!! Send message over 15 sec."));
                            io.reactivex.disposables.Disposable disposable = MessageHelper.this.pendingTimeouts.get(action);
                            if (disposable != null && disposable == ownTimeout[0]) {
                                disposable.dispose();
                                MessageHelper.this.pendingTimeouts.remove(action);
                            }
                            uiControl.hideStatus();
                        }
                    });


            ownTimeout[0] = scheduleDisposable;
            // Registered after subscribe, so an ack for this action can find and dispose this
            // timer.
            pendingTimeouts.put(action, scheduleDisposable);


        } else {
            // Unknown action strings map to NONE, so such messages are never sent and fail at
            // once.
            result.setException(new IllegalArgumentException("message action is NONE:\n" + message));
            Toasts.showDebug("message action is NONE:\n" + message);
        }

        // Each failure, timeouts and NONE actions included, is logged here as well as reaching the
        // caller.
        FutureUtils.attach(result, new DefaultFutureCallback<Void>() {
            public void onSuccess(Void result) {
            }

            public void onFailure(Throwable t) {
                DoNetworkManager.getLogger().logError("MessageHelper", "send message failed: " + t);
            }
        });

        return result;
    }

    /**
     * Replies to the oldest received request, the one listeners are handling: with queue [A, B],
     * onSendAck(DOWNLOAD_SKU_FAIL) sends A's reply with code 1, removes A and delivers B.
     */
    public ListenableFuture<Void> onSendAck(Error error) {
        VideoConsultationUtility.Logger2.logInfo("MessageHelper", "onSendAck");
        // With nothing received and unanswered, this sends nothing and returns a failed future.
        if (pendingMessages.isEmpty()) {
            VideoConsultationUtility.Logger2.logErrorMessage("MessageHelper", "onSendAck mPendingMessagesQueue is empty");
            return Futures.immediateFailedFuture(new IllegalStateException("onSendAck mPendingMessagesQueue is empty"));
        }

        Pair<Type, BaseMessage> pair = pendingMessages.poll();
        VideoConsultationUtility.Logger2.logDebug("MessageHelper", "sendAck error: " + error.reason);
        // The reply carries the error's code (0 for NONE).
        BaseMessage ack = pair.second.createReply(error.errorCode);

        // For a control reply the local status shows the outcome: a code above 0 shows
        // apply_unsuccessful, code 0 shows applied.
        if (MessageHelper.Action.fromAck(ack.action) == MessageHelper.Action.CONTROL) {
            uiControl.showStatus(error.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
        }

        ListenableFuture<Void> future = sendMessage(ack);

        // The next request is delivered once the reply is handed to the messenger, without waiting
        // for that send to finish.
        dispatchNextPending();
        return future;
    }

    /**
     * Wraps the message in a DataMessage whose type string comes from the message class and whose
     * data is its JSON.
     */
    private ListenableFuture<Void> sendMessage(BaseMessage message) {
        DataMessage msg = MessageHelper.toNetworkMessage(message);
        VideoConsultationUtility.Logger2.logDebug("MessageHelper", "[send] " + msg);
        return dispatcher.sendMessage(msg);
    }

    private void onReceiveMessage(DataMessage message) {

        VideoConsultationUtility.Logger2.logDebug("MessageHelper", "[receiveMessage]" + message);
        // Unknown type strings map to NONE, and such messages are logged and dropped.
        Type typeEnum = MessageHelper.Type.fromValue(message.type);

        switch (typeEnum) {
            case NONE:
                Log.e("MessageHelper", "unsupported type, message = " + message);
                break;
            default:
                // The JSON payload is decoded into the class tied to the type, so try_sku becomes
                // an InfoMessage.
                BaseMessage baseMessage = MessageSerializer.gson.fromJson(message.data, typeEnum.clazz);
                Pair<Type, BaseMessage> pair = new Pair<>(typeEnum, baseMessage);

                //this message is not an ACK
                if (!MessageHelper.Action.isAck(baseMessage.action)) {
                    // Requests are handled one by one: a new request is delivered at once only
                    // when the queue was empty before it; otherwise it waits until onSendAck or a
                    // drop brings it to the head.
                    pendingMessages.offer(pair);
                    if (pendingMessages.size() == 1) {
                        dispatchReceived(pair);
                    }
                } else {
                    // Acks skip the queue and go straight to listeners, since they answer this
                    // side's own sendRequest calls.
                    dispatchAck(pair);
                }
                break;
        }
    }

    /**
     * Returns a copy of the set so listeners may add or remove registrations while being called;
     * no registration gives an empty list.
     */
    private Iterable<MessageListener<? extends BaseMessage>> listenersFor(Type type) {
        Set<MessageListener<? extends BaseMessage>> listeners = listenersByType.get(type.clazz);
        if (CollectionUtils.isEmpty(listeners)) {
            VideoConsultationUtility.Logger2.logInfo("MessageHelper", "type list is empty, class name=" + type.clazz.getName());
            return Collections.emptyList();
        }
        return new HashSet<>(listeners);
    }


    /**
     * Delivers the new head, if any, after the previous head was answered or dropped.
     */
    private void dispatchNextPending() {
        if (!pendingMessages.isEmpty()) {
            dispatchReceived(pendingMessages.peek());
        }
    }

    /**
     * Called only with the queue head, so the poll below removes this very message.
     */
    private void dispatchReceived(Pair<Type, BaseMessage> pair) {
        BaseMessage message = pair.second;
        MessageHelper.Action action = MessageHelper.Action.fromValue(message.action);
        // Only CONTROL has a received note; ENTER, LEAVE and NONE carry -2.
        boolean hasCustomLogic = !(action.receivedNote == -2);

        // Control requests outside teaching mode are removed with no listener call and no reply,
        // and the next queued request is tried; a run of such requests is drained by this
        // recursion.
        if (action == MessageHelper.Action.CONTROL && !uiControl.isTeachingMode()) {
            VideoConsultationUtility.Logger2.logInfo("MessageHelper", "dispatchOnMessageReceive, not in teach mode drop message:" + message);
            pendingMessages.poll();
            dispatchNextPending();
            return;
        } else {
            VideoConsultationUtility.Logger2.logInfo("MessageHelper", "dispatchOnMessageReceive message:" + message);
        }

        // The applying status is shown once per listener; with no listeners it is not shown and
        // the request stays at the head until onSendAck.
        for (MessageListener listener : listenersFor(pair.first)) {
            if (hasCustomLogic && action.receivedNote == R.string.applying_makeup___) {
                uiControl.showStatus(R.string.applying_makeup___);
            }
            listener.onReceive(pair.second);
        }
    }

    /**
     * Ack actions are matched by their ack string, so control_ack resolves to CONTROL.
     */
    private void dispatchAck(Pair<Type, BaseMessage> pair) {
        BaseMessage message = pair.second;
        MessageHelper.Action action = MessageHelper.Action.fromAck(pair.second.action);

        for (MessageListener listener : listenersFor(pair.first)) {
            // The first listener cancels the pending timer, which completes the matching
            // sendRequest future, and later listeners find no entry; with no listeners the timer
            // is not cancelled and the send later fails with a timeout.
            io.reactivex.disposables.Disposable disposable = pendingTimeouts.get(action);
            if (disposable != null) {
                disposable.dispose();
                pendingTimeouts.remove(action);
                // Only CONTROL uses the sending___ note, so a control ack shows applied or
                // apply_unsuccessful from its error code, while enter and leave acks just clear
                // the status.
                if (action.sendingNote != R.string.sending___) {
                    uiControl.hideStatus();
                } else {
                    uiControl.showStatus(message.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
                }
            }
            listener.onAck(pair.second);
        }
    }

    /**
     * Builds a try-SKU request; InfoMessage maps to the try_sku type when sent.
     */
    public static BaseMessage newTrySkuMessage(MessageHelper.Action action, String currType,
                                               List<InfoMessage.MakeupItem> items) {
        InfoMessage msg = new InfoMessage();
        msg.action = action.value;
        msg.info = new InfoMessage.MakeupInfo();
        msg.info.currentType = currType;
        msg.info.makeups = items;
        return msg;
    }

    /**
     * GuidMessage maps to try_look and carries the look id as guid.
     */
    public static BaseMessage newTryLookMessage(MessageHelper.Action action, String id) {
        GuidMessage msg = new GuidMessage();
        msg.action = action.value;
        msg.guid = id;
        return msg;
    }

    /**
     * ProductMessage maps to try_skin_care and carries the product id.
     */
    public static BaseMessage newTrySkinCareMessage(MessageHelper.Action action, String id) {
        ProductMessage msg = new ProductMessage();
        msg.action = action.value;
        msg.prodId = id;
        return msg;
    }

    /**
     * MakeupStateMessage maps to teach_mode; currType goes to type and selType to skuGuid.
     */
    public static BaseMessage newTeachModeMessage(MessageHelper.Action action, String currType, String selType) {
        MakeupStateMessage msg = new MakeupStateMessage();
        msg.action = action.value;
        msg.type = currType;
        msg.skuGuid = selType;
        return msg;
    }

    /**
     * Closes the messenger; timers already in pendingTimeouts are not touched here.
     */
    public void stop() {
        dispatcher.close();
    }

    //Helpers to convert to the low-level layer DU
    private static DataMessage toNetworkMessage(BaseMessage msg) {
        DataMessage m = new DataMessage();
        // The class must equal one of the Type classes exactly; any other class, subclasses
        // included, gets NONE's type string.
        m.type = Type.fromClass(msg.getClass()).value;
        m.data = MessageSerializer.gson.toJson(msg);
        return m;
    }

    /**
     * onReceive gets requests in queue order, and the next request is delivered only after
     * onSendAck answers the current one; onAck gets the replies to sendRequest.
     */
    public interface MessageListener<T extends BaseMessage> {
        /**
         * Implementer of this interface dispatch this event
         * to interested listeners
         * @param msg invoke on receive message
         */
        void onReceive(T msg);
        /**
         * Implementer of this interface dispatch this event
         * Here you can imp to handle state for fixing UI
         * @param msg invoke on get ack from receiver
         */
        void onAck(T msg);
    }

    /**
     * Links each wire type string to the class used to decode it and to key listeners.
     */
    public enum Type {
        TRY_LOOK("try_look", GuidMessage.class),
        TRY_SKU("try_sku", InfoMessage.class),
        TEACH_MODE("teach_mode", MakeupStateMessage.class),
        TRY_SKIN_CARE("try_skin_care", ProductMessage.class),
        NONE("", BaseMessage.class);

        public final String value;
        final Class<? extends BaseMessage> clazz;

        Type(String type, Class<? extends BaseMessage> clazz) {
            this.value = type;
            this.clazz = clazz;
        }

        /**
         * Exact class match over all constants; an unmatched class gives NONE.
         */
        static MessageHelper.Type fromClass(Class<?> clazz) {
            MessageHelper.Type[] types = values();
            for (MessageHelper.Type type : types) {
                if (type.clazz == clazz) {
                    return type;
                }
            }
            return MessageHelper.Type.NONE;
        }

        static MessageHelper.Type fromValue(String value) {
            MessageHelper.Type[] types = values();
            for (MessageHelper.Type type : types) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return MessageHelper.Type.NONE;
        }
    }

    /**
     * Each action holds its wire string, the status note for sending, the note for receiving and
     * its ack string; -1 and -2 mark the absence of a note.
     */
    public enum Action {
        CONTROL("control", R.string.sending___, R.string.applying_makeup___),
        ENTER("enter", R.string.enabling_teaching_mode___, -2),
        LEAVE("leave", R.string.disabling_teaching_mode___, -2),
        NONE("none", -1, -2);

        public final String value;
        public final int sendingNote;
        public final int receivedNote;
        public final String ack;

        Action(String action, int sendingUiOutput, int receivedUiOutput) {
            this.value = action;
            this.sendingNote = sendingUiOutput;
            this.receivedNote = receivedUiOutput;
            // For example enter gives enter_ack.
            this.ack = value + "_ack";
        }

        public static MessageHelper.Action fromValue(String value) {
            MessageHelper.Action[] actions = values();
            for (MessageHelper.Action action : actions) {
                if (action.value.equals(value)) {
                    return action;
                }
            }
            return MessageHelper.Action.NONE;
        }

        public static MessageHelper.Action fromAck(String value) {
            MessageHelper.Action[] actions = values();
            for (MessageHelper.Action action : actions) {
                if (action.ack.equals(value)) {
                    return action;
                }
            }
            return MessageHelper.Action.NONE;
        }

        /**
         * True for any of the four ack strings, none_ack included.
         */
        static boolean isAck(String value) {
            MessageHelper.Action[] actions = values();
            for (MessageHelper.Action action : actions) {
                if (action.ack.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Codes sent in replies; 0 means success, and the status logic treats any code above 0 as
     * failure.
     */
    public enum Error {
        NONE(0, "None"),
        DOWNLOAD_SKU_FAIL(1, "Download sku fail"),
        LOOK_NOT_FOUND(2, "Look not found"),
        LOOK_ITEM_OR_METADATA_IS_EMPTY(3, "Look item or metadata is empty"),
        STATUS_CODE_NOT_FOUND(4, "Status code not found"),
        DOWNLOAD_LOOK_FAIL(5, "Download look fail"),
        TRY_SKU_MAKEUP_LIST_IS_EMPTY(6, "Try sku makeup list is empty"),
        GET_APPLY_CONFIGURATION_FAIL(7, "Get apply configuration fail"),
        TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8, "Try skin care product is empty"),
        QUERY_SKIN_CARE_PRODUCT_FAIL(9, "Query skin care product fail");

        public final int errorCode;
        public final String reason;

        Error(int code, String reason) {
            this.errorCode = code;
            this.reason = reason;
        }
    }
}
