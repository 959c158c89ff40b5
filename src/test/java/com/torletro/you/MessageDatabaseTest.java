/*
 * Checks the message table behind DatabaseManager. A second insert with the same message id
 * replaces the first row completely. The row is still there when read after the database has been
 * released.
 */
package com.torletro.you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torletro.you.database.MessageObj;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseTest {

    /**
     * Releases after each test so the next one does not find this test's database still open.
     */
    @After
    public void release() {
        DatabaseManager.release(Globals.getAppContext());
    }

    @Test
    public void messagesAreStoredReplacedByIdAndReadBackAfterRelease() {
        MessageObj first = new MessageObj("m1", "chat7", "u1", MessageObj.MessageType.Photo,
                "{\"imageItem\":\"/tmp/a.jpg\",\"imageId\":\"42\"}", new Date(1000));
        DatabaseManager.getMessageDao().insert(first);
        DatabaseManager.getMessageDao().insert(new MessageObj("m1", "chat7", "u1", MessageObj.MessageType.Text,
                "{\"text\":\"hi\"}", new Date(2000)));

        DatabaseManager.release(Globals.getAppContext());
        MessageObj read = DatabaseManager.getMessageDao().getMessage("m1");
        assertEquals("chat7", read.getChatId());
        assertEquals(MessageObj.MessageType.Text, read.getMessageType());
        assertEquals("hi", read.getContentValue("text"));
        // imageId was only in the JSON content of the replaced photo message. Its absence shows
        // the content was overwritten, not merged.
        assertNull(read.getContentValue("imageId"));
        assertEquals(2000, read.getCreateTime().getTime());
        assertNull(DatabaseManager.getMessageDao().getMessage("m2"));
    }
}
