/*
 * Message carrying a GUID; its reply is a CONTROL ack that echoes the same GUID with the given
 * error code.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;

public class GuidMessage extends BaseMessage {
    public String guid;

    @Override
    public BaseMessage createReply(int errorCode) {
        GuidMessage reply = new GuidMessage();
        reply.action = MessageHelper.Action.CONTROL.ack;
        reply.guid = guid;
        reply.errorCode = errorCode;
        return reply;
    }
}
