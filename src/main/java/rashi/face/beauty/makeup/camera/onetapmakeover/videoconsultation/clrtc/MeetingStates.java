/*
 * Models a video call's lifecycle as a chain of State objects, where goNext and dispose each yield
 * a future of the state to move to. CallInfo carries the account and call credentials a state is
 * built with, and its Builder can copy an existing CallInfo and blank the call-specific fields.
 * Two shared singletons bracket the chain: initialState rejects every transition, and
 * disposedState keeps returning itself. BaseState gives each concrete state its own worker thread,
 * a disposable bag and a 20-second timer started at construction, and releases the thread and bag
 * before handing off to the next state or on dispose. Audio and video are encoded as bit flags in
 * a stream mask, which updateMedia sends to the server.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.PromisedTask;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

public final class MeetingStates {

    /**
     * goNext and dispose return futures that resolve to the following state, so a transition can
     * complete asynchronously, for example after a server round trip.
     */
    public interface State {
        ListenableFuture<State> goNext();

        /**
         * In BaseState, sendLeaveCall decides whether a leave request is also sent, and products
         * and reason are passed through to that request unchanged.
         */
        ListenableFuture<State> dispose(final boolean sendLeaveCall, final DoNetworkCall.Products products, final String reason);

        /**
         * In BaseState the future resolves to the mask that was sent, with bit 1 for audio and bit
         * 4 for video; for example, audio on and video off resolves to 1.
         */
        ListenableFuture<Integer> updateMedia(final boolean audioOn, final boolean videoOn);

        /**
         * BaseState and both singletons leave this and the following callbacks as no-ops.
         */
        void onStreamMaskChanged(int mask);

        void onEvent(String key, String obj);

        /**
         * The RTC client is connected (again) with these credentials.
         */
        void handleRtcReady(String nsp, String token);

        void handleRtcError(int ret);

        /**
         * initialState and disposedState return null here, so callers must handle a null result.
         */
        CallInfo getInfo();
    }

    /**
     * Holds credentials and identifiers for one call; every field is final and can only be set
     * through Builder.
     */
    public static final class CallInfo {
        public final String accountToken;
        public final String callId;
        public final String callToken;
        public final int participantId;
        public final String brandId;
        public final int joinType;
        public final String msgDownloadUrl;
        public final DoNetworkCall.MsgOffset msgOffset;
        public final long userId;
        public final String brandIds;
        public final String stunPwd;
        public final String fingerprint;
        public final String joinToken;
        public final String specificCalleeId;
        public final boolean isGuest;

        /**
         * Each field is copied once, so changing the builder afterwards does not alter a CallInfo
         * that has already been built.
         */
        private CallInfo(Builder builder) {
            accountToken = builder.accountToken;
            callId = builder.callId;
            callToken = builder.callToken;
            participantId = builder.participantId;
            brandId = builder.brandId;
            joinType = builder.joinType;
            msgDownloadUrl = builder.msgDownloadUrl;
            msgOffset = builder.msgOffset;
            userId = builder.userId;
            brandIds = builder.brandIds;
            stunPwd = builder.stunPwd;
            fingerprint = builder.fingerprint;
            joinToken = builder.joinToken;
            specificCalleeId = builder.specificCalleeId;
            isGuest = builder.isGuest;
        }

        // Keeps credentials out of log output
        private static String mask(String secret) {
            // Null or empty values pass through unchanged, so a log still shows whether a secret
            // was set without revealing it; for example, "abc" becomes "***" and "" stays "".
            return TextUtils.isEmpty(secret) ? secret : "***";
        }

        @Override
        public String toString() {
            // Only accountToken, callToken, stunPwd and joinToken go through mask; every other
            // field, including fingerprint and msgOffset, is printed as is.
            return "accountToken:" + mask(accountToken) + ", " + "callId:" + callId + ", " + "callToken:" + mask(callToken) + ", " +
                    "participantId:" + participantId + ", " + "brandId:" + brandId + ", " +
                    "joinType:" + joinType + ", " + "msgDownloadUrl:" + msgDownloadUrl + ", " +
                    "msgOffset:" + msgOffset + ",userId:" + userId + ",brandIds:" + brandIds + ",stunPwd:" + mask(stunPwd) + ",fingerprint:" + fingerprint +
                    "joinToken:" + mask(joinToken) + "specificCalleeId:" + specificCalleeId + "isGuest:" + isGuest;
        }

        /**
         * A mutable accumulator whose unset fields keep Java defaults: null for strings and
         * msgOffset, 0 for the numbers and false for isGuest.
         */
        public static class Builder {
            private String accountToken;
            private String callId;
            private String callToken;
            private int participantId;
            private String brandId;
            private int joinType;
            private String msgDownloadUrl;
            private DoNetworkCall.MsgOffset msgOffset;
            private long userId;
            private String brandIds;
            private String stunPwd;
            private String fingerprint;
            private String joinToken;
            private String specificCalleeId;
            private boolean isGuest;

            public Builder() {
            }

            /**
             * Starts from an existing CallInfo so a caller can change only a few fields and build
             * a new instance; the original is not modified.
             */
            public Builder(CallInfo originalData) {
                accountToken = originalData.accountToken;
                callId = originalData.callId;
                callToken = originalData.callToken;
                participantId = originalData.participantId;
                brandId = originalData.brandId;
                joinType = originalData.joinType;
                msgDownloadUrl = originalData.msgDownloadUrl;
                msgOffset = originalData.msgOffset;
                userId = originalData.userId;
                brandIds = originalData.brandIds;
                stunPwd = originalData.stunPwd;
                fingerprint = originalData.fingerprint;
                joinToken = originalData.joinToken;
                specificCalleeId = originalData.specificCalleeId;
                isGuest = originalData.isGuest;
            }

            public Builder setAccountToken(String token) {
                accountToken = token;
                return this;
            }

            public Builder setCallId(String id) {
                callId = id;
                return this;
            }

            public Builder setCallToken(String token) {
                callToken = token;
                return this;
            }

            public Builder setParticipantId(int id) {
                participantId = id;
                return this;
            }

            public Builder setBrandId(String id) {
                brandId = id;
                return this;
            }

            public Builder setJoinType(int type) {
                joinType = type;
                return this;
            }

            public Builder setMsgDownloadUrl(String url) {
                msgDownloadUrl = url;
                return this;
            }

            public Builder setMsgOffset(DoNetworkCall.MsgOffset offset) {
                msgOffset = offset;
                return this;
            }

            public Builder setUserId(long userId) {
                this.userId = userId;
                return this;
            }

            public Builder setBrandIds(String brandIds) {
                this.brandIds = brandIds;
                return this;
            }

            public Builder setStunPwd(String stunPwd) {
                this.stunPwd = stunPwd;
                return this;
            }

            public Builder setFingerprint(String fingerprint) {
                this.fingerprint = fingerprint;
                return this;
            }

            /**
             * When the flag is true, callId, callToken and brandId become empty and participantId
             * becomes 0, while the account, user and join fields are kept. Because leaveCall
             * requires a non-empty callId and callToken, a state built from cleared info sends no
             * leave request.
             */
            public Builder clearCallCredentials(boolean clearCallCredentials) {
                if (clearCallCredentials) {
                    this.callId = "";
                    this.callToken = "";
                    this.brandId = "";
                    this.participantId = 0;
                }
                return this;
            }

            public Builder setJoinToken(String joinToken) {
                this.joinToken = joinToken;
                return this;
            }

            public Builder setSpecificCalleeId(String calleeId) {
                this.specificCalleeId = calleeId;
                return this;
            }

            public Builder setGuest(boolean isGuest) {
                this.isGuest = isGuest;
                return this;
            }

            /**
             * This method is package-private, so only code in this package can produce a CallInfo.
             */
            CallInfo build() {
                return new CallInfo(this);
            }
        }
    }

    /**
     * Placeholder used before any call data exists: goNext, dispose and updateMedia all fail
     * immediately with INITIAL_STATE, getInfo is null, and callbacks are ignored.
     */
    public static final State initialState = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<State> dispose(boolean sendLeaveCall, DoNetworkCall.Products products, String reason) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public CallInfo getInfo() {
            return null;
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean audioOn, boolean videoOn) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public void onStreamMaskChanged(int mask) {
        }

        @Override
        public void onEvent(String key, String obj) {

        }

        @Override
        public void handleRtcReady(String nsp, String token) {
        }

        @Override
        public void handleRtcError(int ret) {
        }
    };

    /**
     * Terminal state: goNext and dispose both resolve to disposedState itself, so advancing or
     * disposing again still ends here, while updateMedia fails with DISPOSED_STATE.
     */
    static final State disposedState = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.<State>immediateFuture(disposedState);
        }

        @Override
        public ListenableFuture<State> dispose(boolean sendLeaveCall, DoNetworkCall.Products products, String reason) {
            return Futures.<State>immediateFuture(disposedState);
        }

        @Override
        public CallInfo getInfo() {
            return null;
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean audioOn, boolean videoOn) {
            return Futures.immediateFailedFuture(new RuntimeException("DISPOSED_STATE"));
        }

        @Override
        public void onStreamMaskChanged(int mask) {
        }

        @Override
        public void onEvent(String key, String obj) {

        }

        @Override
        public void handleRtcReady(String nsp, String token) {
        }

        @Override
        public void handleRtcError(int ret) {
        }
    };

    /**
     * Each instance owns a HandlerThread, the Handler on its looper, a Timeout and a
     * CompositeDisposable for its whole lifetime. Subclasses supply stateName, runBeforeGoNext and
     * createNextState.
     */
    public abstract static class BaseState implements State {
        protected final CallInfo info;

        private final HandlerThread handlerThread;
        protected final Handler handler;
        /**
         * The limit is 20000 ms, which is 20 seconds. The timer is started in the constructor, so
         * isExpired reports whether this state has existed for longer than 20 seconds.
         */
        protected final Timeout timer = new Timeout(20000L);
        /**
         * Subscriptions registered through addDisposable are disposed when goNext succeeds or when
         * dispose runs.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();

        /**
         * stateName is called here, before any subclass constructor has run, so overrides must not
         * depend on subclass instance fields.
         */
        protected BaseState(CallInfo info) {
            this.info = info;
            VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "constructor: " + info);

            // Each state starts its own thread, which keeps running until release quits its
            // looper.
            handlerThread = new HandlerThread("BaseState_worker");
            handlerThread.start();
            // Messages sent to this handler run onMessage on the worker thread, not on the main
            // thread.
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", stateName() + "msg.what: " + msg.what);
                    onMessage(msg);
                }
            };

            timer.start();
        }

        protected final void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        protected final void removeDisposable(Disposable disposable) {
            disposables.remove(disposable);
        }

        @Override
        public final ListenableFuture<State> goNext() {
            VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "actionBeforeGoNext");
            final SettableFuture<State> future = SettableFuture.create();

            FutureUtils.attachOn(runBeforeGoNext(), new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    onActionResult(result);
                }

                public void onActionResult(Boolean result) {
                    // The null check prevents a NullPointerException when a null Boolean is
                    // unboxed, and a null result is treated as failure.
                    if (result != null && result) {
                        VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "actionBeforeGoNext success");
                        // This state's thread and pending messages are stopped before the next
                        // state is created and starts its own thread.
                        release();
                        future.set(createNextState());
                    } else {
                        VideoConsultationUtility.Logger2.logErrorMessage("PfMeetingStates", "[LIFECYCLE]" + stateName() + "actionBeforeGoNext error");
                        future.setException(new RuntimeException("error"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(new RuntimeException(t));
                }
            }, CallingThread.MAIN);
            return future;
        }

        @Override
        public ListenableFuture<State> dispose(boolean sendLeaveCall, DoNetworkCall.Products products, String reason) {
            VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "dispose");
            disposables.clear();
            release();
            if (sendLeaveCall) {
                leaveCall(products, reason);
            }
            return Futures.<State>immediateFuture(disposedState);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean audioOn, boolean videoOn) {
            // Without info there are no call credentials to send, so the future fails immediately.
            if (info != null) {
                VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "updateMedia");
                final SettableFuture<Integer> result = SettableFuture.create();
                // For example, both flags on give 1 | 4 = 5, and both off give 0.
                final int streamMask = toStreamMask(audioOn, videoOn);
                DoNetworkCall.updateMedia(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, streamMask)
                        .then(new PromisedTask.ResultCallback<Void>() {
                            @Override
                            protected void onDone(Void r) {
                                onUpdateMediaSuccess(r);
                            }

                            protected void onUpdateMediaSuccess(Void r) {
                                VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "updateMedia success, streamMask: " + streamMask);
                                result.set(streamMask);
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError e) {
                                VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "Update Media fail, task error: " + e);
                                // The TaskError itself becomes the future's exception; it is not
                                // wrapped.
                                result.setException(e);
                            }
                        });
                return result;
            } else {
                return Futures.immediateFailedFuture(new RuntimeException("info is null"));
            }
        }

        @Override
        public CallInfo getInfo() {
            return info;
        }

        /**
         * Sends the leave request and does not wait for it; a failure is only logged. The request
         * is skipped when info is null or when callId or callToken is empty, for example after
         * clearCallCredentials(true).
         */
        private void leaveCall(DoNetworkCall.Products products, String reason) {
            if (info != null && !TextUtils.isEmpty(info.callId) && !TextUtils.isEmpty(info.callToken)) {
                VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "LeaveCall");
                DoNetworkCall.leaveCall(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, products, reason)
                        .then(new PromisedTask.ResultCallback<DoNetworkCall.LeaveCallSummary>() {
                            @Override
                            protected void onDone(DoNetworkCall.LeaveCallSummary r) {
                                onLeaveCallSuccess(r);
                            }

                            protected void onLeaveCallSuccess(DoNetworkCall.LeaveCallSummary r) {
                                VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "LeaveCall success: " + info.callId + ", " + CallInfo.mask(info.callToken) + ", " + info.participantId + ", " + info.userId);
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError e) {
                                VideoConsultationUtility.Logger2.logDebug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "LeaveCall fail: " + e);
                            }
                        });
            }
        }

        @Override
        public void onStreamMaskChanged(int mask) {
            // Do nothing
        }

        @Override
        public void onEvent(String key, String obj) {
            // Do nothing
        }

        @Override
        public void handleRtcReady(String nsp, String token) {
            // Do nothing
        }

        @Override
        public void handleRtcError(int ret) {
            // Do nothing
        }

        protected abstract String stateName();

        protected abstract ListenableFuture<Boolean> runBeforeGoNext();

        protected abstract State createNextState();

        /**
         * removeCallbacksAndMessages(null) drops every pending message and runnable before
         * quitSafely stops the looper. After that, messages sent to this handler are no longer
         * delivered.
         */
        private void release() {
            disposables.clear();
            handler.removeCallbacksAndMessages(null);
            handlerThread.quitSafely();
        }

        /**
         * Called on the worker thread for each message; the default ignores it.
         */
        protected void onMessage(Message msg) {
            // Do nothing
        }
    }

    // Stream mask bits: 1 = audio, 4 = video
    public static boolean hasAudio(int streamMask) {
        // For example, a mask of 5 gives 5 & 1 = 1, which is true, while a mask of 4 gives 0,
        // which is false.
        return ((streamMask & 1) > 0);
    }

    /**
     * Combines the two flags; a result of 0 means audio and video are both off.
     */
    private static int toStreamMask(boolean audioOn, boolean videoOn) {
        int streamMask = 0;
        if (audioOn) {
            streamMask |= 1;
        }
        if (videoOn) {
            streamMask |= 4;
        }
        return streamMask;
    }

    public static boolean hasVideo(int streamMask) {
        // For example, a mask of 5 gives 5 & 4 = 4, which is true, while a mask of 1 gives 0,
        // which is false.
        return ((streamMask & 4) > 0);
    }

    /**
     * Measures wall-clock time with System.currentTimeMillis, so a change to the device clock
     * shifts the result.
     */
    static class Timeout {
        private final long timeoutMs;
        private long startedAt;

        private Timeout(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        void start() {
            startedAt = System.currentTimeMillis();
        }

        boolean isExpired() {
            // A startedAt of 0 means start was never called, so the timeout cannot have expired.
            if (startedAt == 0) {
                return false;
            } else {
                // The comparison is strict: exactly 20000 ms after start gives false, and 20001 ms
                // gives true.
                return System.currentTimeMillis() - startedAt > timeoutMs;
            }
        }
    }
}
