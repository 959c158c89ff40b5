/*
 * Message naming a product ID, answered with a CONTROL ack that echoes it; also defines
 * SkinCareInfo, the brand and product pair that MakeupStateMessage sends and applies.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply;

import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;

public class ProductMessage extends BaseMessage {
    public String prodId;

    @Override
    public BaseMessage createReply(int errorCode) {
        ProductMessage reply = new ProductMessage();
        reply.action = MessageHelper.Action.CONTROL.ack;
        reply.prodId = prodId;
        reply.errorCode = errorCode;
        return reply;
    }

    @TypeMarker
    public static class SkinCareInfo {
        public String prodId;
        public String brandId;
    }
}
