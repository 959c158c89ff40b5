/*
 * Holds one poll response parsed from JSON by Gson: a timestamp and a list of data envelopes, with
 * null entries removed when read through getMessages.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg;

import com.google.gson.JsonSyntaxException;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.IterableConcat;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import app.socket.msg.MessageSerializer;
import app.socket.msg.envelope.WrappedMessage;

@TypeMarker
public final class MessagePack {

    /**
     * Stays Long.MIN_VALUE when the JSON has no timestamp; the boxing call keeps the initializer
     * from being a constant expression, so reads see the value Gson writes into this final field.
     */
    @com.google.gson.annotations.SerializedName("timestamp")
    public final long timeMs = Long.valueOf(Long.MIN_VALUE).longValue();
    private final List<WrappedMessage.DataWrappedMessage> message = Collections.emptyList();

    private MessagePack() {}

    public static MessagePack parse(String json) throws InvalidObjectException {
        try {
            return MessageSerializer.gson.fromJson(json, MessagePack.class);
        } catch (final JsonSyntaxException e) {
            throw new InvalidObjectException("invalid JSON");
        }
    }

    /** filter out nils */
    Iterable<? extends WrappedMessage<?>> getMessages() {
        return IterableConcat.nonNull(IterableConcat.concat(message));
    }

    @Override public String toString() {
        return "\"MessagePack\":" + MessageSerializer.gson.toJson(this);
    }
}
