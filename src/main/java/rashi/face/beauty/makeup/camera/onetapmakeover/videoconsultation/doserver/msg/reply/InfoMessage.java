/*
 * Message carrying a makeup snapshot, made of a current type and a list of per-feature items; its
 * reply is a CONTROL ack that echoes that snapshot.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply;

import java.util.List;

import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;

public class InfoMessage extends BaseMessage {
    public MakeupInfo info;

    @Override
    public BaseMessage createReply(int errorCode) {
        InfoMessage reply = new InfoMessage();
        reply.action = MessageHelper.Action.CONTROL.ack;
        // The reply points at the same MakeupInfo object rather than a copy, so later changes to
        // it show in both messages.
        reply.info = info;
        reply.errorCode = errorCode;
        return reply;
    }

    /**
     * One applied makeup feature; MakeupStateMessage fills these when replying and reads them back
     * in apply.
     */
    @TypeMarker
    public static class MakeupItem {
        public String type;
        public String subtype;
        public String skuGuid;
        public String skuItemGuid;
        public String patternGuid;
        public String subPalette;
    }

    @TypeMarker
    public static class MakeupInfo {
        public String currentType;
        public List<MakeupItem> makeups;
    }
}
