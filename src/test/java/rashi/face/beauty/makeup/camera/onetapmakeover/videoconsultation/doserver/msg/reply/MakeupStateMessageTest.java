/*
 * Checks that a teaching-mode message built by MessageHelper gives a reply whose action is the
 * request action's ack and whose error code is the one passed to createReply.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;

@RunWith(RobolectricTestRunner.class)
public class MakeupStateMessageTest {

    /** The ack of a teaching mode request that failed tells the other side its error. */
    @Test
    public void theReplyCarriesTheErrorCode() {
        MakeupStateMessage leave = (MakeupStateMessage) MessageHelper.newTeachModeMessage(MessageHelper.Action.LEAVE, "", "");

        // The error code comes from the DOWNLOAD_SKU_FAIL entry, and the assertion reads that same
        // field, so the test never depends on the numeric value.
        BaseMessage reply = leave.createReply(MessageHelper.Error.DOWNLOAD_SKU_FAIL.errorCode);

        assertEquals(MessageHelper.Action.LEAVE.ack, reply.action);
        assertEquals(MessageHelper.Error.DOWNLOAD_SKU_FAIL.errorCode, reply.errorCode);
    }
}
