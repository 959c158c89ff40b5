package app.socket.msg;

import com.google.gson.JsonParseException;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One message pack of the live show, keyed by message TYPE: {"host":[...], "message":[...],
 * "heart":[...], ..., "videoTime":12}. Each list holds the messages of one type in arrival order.
 */
public final class ParsedMessage {

    /**
     * Seconds into the video at which a replayed pack is due; null for live packs.
     */
    public Integer videoTime;

    private List<SystemMessage> system = new ArrayList<>();
    private List<HostMessage> host = new ArrayList<>();
    private List<ChatMessage> message = new ArrayList<>();
    private List<BulletMessage> bullet = new ArrayList<>();
    private List<GiftMessage> gift = new ArrayList<>();
    private List<HeartMessage> heart = new ArrayList<>();
    private List<CaptionMessage> caption = new ArrayList<>();

    private ParsedMessage() {
    }

    public static ParsedMessage parse(String json) throws InvalidObjectException {
        final ParsedMessage parsed;
        try {
            parsed = MessageSerializer.gson.fromJson(json, ParsedMessage.class);
        } catch (JsonParseException e) {
            throw new InvalidObjectException("invalid JSON");
        }
        if (parsed == null) {
            throw new InvalidObjectException("empty JSON");
        }
        return parsed;
    }

    /**
     * The live list of the messages of one type: what the caller removes from it is not dispatched.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessageType> List<T> messagesOf(Class<T> type) {
        List<? extends MessageType> list = listOf(type);
        return list == null ? Collections.<T>emptyList() : (List<T>) list;
    }

    /**
     * All messages, type by type, with null entries left out.
     */
    public List<MessageType> getMessages() {
        List<MessageType> all = new ArrayList<>();
        for (List<? extends MessageType> list : Arrays.asList(system, host, message, bullet, gift, heart, caption)) {
            if (list == null) {
                continue;
            }
            for (MessageType m : list) {
                if (m != null) {
                    all.add(m);
                }
            }
        }
        return all;
    }

    private List<? extends MessageType> listOf(Class<? extends MessageType> type) {
        if (type == SystemMessage.class) {
            return system = orNew(system);
        } else if (type == HostMessage.class) {
            return host = orNew(host);
        } else if (type == ChatMessage.class) {
            return message = orNew(message);
        } else if (type == BulletMessage.class) {
            return bullet = orNew(bullet);
        } else if (type == GiftMessage.class) {
            return gift = orNew(gift);
        } else if (type == HeartMessage.class) {
            return heart = orNew(heart);
        } else if (type == CaptionMessage.class) {
            return caption = orNew(caption);
        }
        return null;
    }

    private static <T> List<T> orNew(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }
}
