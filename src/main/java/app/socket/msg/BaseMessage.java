/*
 * Renders any message as its quoted TYPE name, a colon, then the Gson JSON of its fields.
 */
package app.socket.msg;

public class BaseMessage implements MessageType {
    @Override
    public final String toString() {
        return '"' + MessageSerializer.getType(getClass()) + "\":" + MessageSerializer.gson.toJson(this);
    }
}
