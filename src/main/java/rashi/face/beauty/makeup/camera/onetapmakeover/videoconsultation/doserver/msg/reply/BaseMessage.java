/*
 * Base for socket messages that each build their own reply and print themselves as JSON.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply;

import app.socket.msg.MessageSerializer;

import com.pf.common.json.TypeMarker;

@TypeMarker
public abstract class BaseMessage {
    public String action;
    public int errorCode;

    public abstract BaseMessage createReply(int errorCode);

    @Override
    public final String toString() {
        // Final, so logging any message always shows its serialized JSON.
        return MessageSerializer.gson.toJson(this);
    }
}
