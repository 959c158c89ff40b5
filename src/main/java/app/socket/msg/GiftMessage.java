/*
 * A user's gift event, tagged "gift", naming which gift was sent and how many.
 */
package app.socket.msg;

public final class GiftMessage extends UserMessage {
    public static final String TYPE = "gift";
    public final String giftId;
    public final long amount;

    /**
     * Gives empty strings and a zero amount when Gson or other reflection builds it.
     */
    private GiftMessage() {
        this("", "", "", "", 0);
    }

    public GiftMessage(String userId, String name, String avname, String giftId, long amount) {
        super(userId, name, avname);
        this.giftId = giftId;
        this.amount = amount;
    }
}
