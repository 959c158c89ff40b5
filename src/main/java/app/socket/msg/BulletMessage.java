/*
 * A user's bullet message, tagged "bullet", that carries the sender's id, names and text.
 */
package app.socket.msg;

public final class BulletMessage extends TextMessage {
    public static final String TYPE = "bullet";

    /**
     * Used only by reflection, for example by Gson; text starts null.
     */
    private BulletMessage() {
        this("", "", "", null);
    }

    public BulletMessage(String userId, String name, String avname, String text) {
        super(userId, name, avname, text);

    }
}
