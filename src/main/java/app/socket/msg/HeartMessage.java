/*
 * A heart reaction, tagged "heart", that only carries the sender id, with both names empty.
 */
package app.socket.msg;

public final class HeartMessage extends UserMessage {
    public static final String TYPE = "heart";

    private HeartMessage() {
        this("");
    }

    public HeartMessage(String userId) {
        super(userId, "", "");
    }
}
