/*
 * Carries a raw data string and a separate type string, with TYPE "message". The class is not in
 * the registry.
 */
package app.socket.msg.envelope;

import app.socket.msg.BaseMessage;

public class DataMessage extends BaseMessage {
    public static final String TYPE = "message";
    public String data;
    public String type;
}
