/*
 * A server notice, tagged "system", with an action, some text, a purchase count and optional
 * status and poll fields.
 */
package app.socket.msg;

public final class SystemMessage extends BaseMessage {
    public static final String TYPE = "system";
    public final String text;
    public final String action;
    public String newStatus;
    public Long pollId;

    public final int userBuyCount;

    /**
     * Gson can use this one; action and text start null and userBuyCount starts at 0.
     */
    private SystemMessage() {
        this(null, null, 0);
    }

    public SystemMessage(String action, String text, int userBuyCount) {
        this.text = text;
        this.action = action;
        this.userBuyCount = userBuyCount;
    }
}
