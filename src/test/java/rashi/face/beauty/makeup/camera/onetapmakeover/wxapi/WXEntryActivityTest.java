/*
 * Checks that WXEntryActivity, started by an explicit intent carrying no request data, is already
 * finishing by the end of onCreate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void aReplyWithNoRequestWaitingClosesTheEntryScreen() {
        // The WeChat app opens the entry screen of the app's package with its reply.
        Intent reply = new Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity.class.getName());
        // Resolving the explicit intent first shows the manifest declares the activity, so a
        // missing declaration fails here rather than when the activity is built.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(reply, 0));
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, reply).create().get();
        assertTrue(activity.isFinishing());
    }
}
