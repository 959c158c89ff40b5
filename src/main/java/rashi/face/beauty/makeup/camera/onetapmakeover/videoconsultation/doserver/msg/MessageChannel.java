package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.ItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultBaseUI;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;

public interface MessageChannel {
    MessageChannel NOOP = new MessageChannel() {
        @Override
        public ListenableFuture<Void> send(BaseMessage msg) {
            // Returns a failed future rather than throwing, so callers handle it on the same
            // future path as network failures.
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public ListenableFuture<Void> sendAck(MessageHelper.Error error) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean stopSending() {
            return false;
        }

        @Override
        public boolean isRemoteReady() {
            return false;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean isUserInControl() {
            return false;
        }

        @Override
        public boolean hasPendingMessage() {
            return false;
        }

        @Override
        public ItemAction getItemAction() {
            // Null here, so callers must check before using the item action.
            return null;
        }

        @Override
        public VideoConsultBaseUI getUiControl() {
            return null;
        }

        @Override
        public void setPendingApply(ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future) {
        }

        @Override
        public void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        }

        @Override
        public void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        }
    };

    boolean isConnected();
    /**
     * The NOOP channel returns false.
     */
    boolean stopSending();
    boolean isRemoteReady();

    /** A consultation session is running on this channel. */
    boolean isActive();

    /** The advisor has handed control to this side. */
    boolean isUserInControl();

    /** The session is on and the advisor holds control (it has not handed it to this side). */
    default boolean isControlledByAdvisor() {
        return isConnected() && !isUserInControl();
    }

    /** A message sent on this channel has not been answered yet. */
    boolean hasPendingMessage();

    ItemAction getItemAction();
    VideoConsultBaseUI getUiControl();
    /**
     * @param error : wrap error code and error reason response
     * @return the future of sendAck
     */
    ListenableFuture<Void> sendAck(MessageHelper.Error error);

    /**
     * @param msg : message expecting sending to client
     * @return the future send message
     */
    ListenableFuture<Void> send(BaseMessage msg);

    void setPendingApply(ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future);

    void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener);

    void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener);
}
