/*
 * A chat message, tagged "message", holding the sender, the text, a message subtype, a source
 * language and an English translation slot.
 */
package app.socket.msg;

import com.pf.common.json.TypeMarker;

public final class ChatMessage extends TextMessage {
    public static final String TYPE = "message";
    public String src_lang;
    /**
     * It is final and set by both public constructors, where the shorter constructor uses "".
     */
    public final String msgtype;
    /**
     * Its Translation only has an en field, so only an English rendering can be carried.
     */
    public Translation dst_lang;

    private ChatMessage() {
        this("", "", null);
    }

    public ChatMessage(String userId, String name, String text) {
        super(userId, name, "", text);
        msgtype = "";
    }

    public ChatMessage(String userId, String name, String text, String messageType) {
        super(userId, name, "", text);
        this.msgtype = messageType;
    }


    @TypeMarker
    public static class Translation {
        public String en;
    }
}
