/*
 * Adds one final text field to the user identity that every chat-style and bullet message shares.
 */
package app.socket.msg;

abstract class TextMessage extends UserMessage {
    public final String text;

    TextMessage(String userId, String name, String avname, String text) {
        super(userId, name, avname);
        this.text = text;
    }
}
