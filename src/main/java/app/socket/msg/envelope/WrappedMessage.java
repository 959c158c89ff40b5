/*
 * Wraps any message as data, together with a numeric user id.
 */
package app.socket.msg.envelope;

import app.socket.msg.BaseMessage;
import app.socket.msg.MessageType;

public class WrappedMessage<T extends MessageType> extends BaseMessage {
    public long userId;
    public T data;

    /**
     * This is the registered form of the wrapper, fixed to DataMessage contents, and it shares the
     * name "message" with ChatMessage.
     */
    public static final class DataWrappedMessage extends WrappedMessage<DataMessage> {
        public static final String TYPE = "message";
    }
}
