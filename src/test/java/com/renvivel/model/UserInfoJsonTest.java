/*
 * Tests that a server reply becomes a UserInfo through Model.fromJson and that the user's own JSON
 * form reads back the same. The reply covers nested objects, a URI, a renamed flag and a field
 * holding JSON inside a string.
 */
package com.renvivel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.renvivel.model.network.account.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoJsonTest {

    @Test
    public void serverReplyBecomesAUserAndBackAgain() {
        // moreInfo is itself JSON escaped inside a string, which getMoreInfo parses on its own.
        String reply = "{\"id\":7,\"displayName\":\"Bea\",\"avatarUrl\":\"https://example.invalid/a.png\","
                + "\"isFollowed\":true,\"followerCount\":12,\"credit\":{\"credit\":5,\"timeLimitCoin\":2},"
                + "\"subscribeMail\":{\"isValid\":true,\"isEmailVerified\":false},"
                + "\"moreInfo\":\"{\\\"brandType\\\":\\\"LUXURY\\\"}\"}";
        UserInfo user = Model.fromJson(UserInfo.class, reply);

        assertEquals(Long.valueOf(7), user.id);
        assertEquals(Uri.parse("https://example.invalid/a.png"), user.avatarUrl);
        // The reply's isFollowed flag is read through isFollowing().
        assertTrue(user.isFollowing());
        assertEquals(Integer.valueOf(12), user.followerCount);
        assertEquals(Long.valueOf(5), user.credit.credit);
        assertFalse(user.subscribeMail.isEmailVerified);
        assertEquals("LUXURY", user.getMoreInfo().brandType);
        // A field the reply leaves out stays null.
        assertNull(user.email);
        assertTrue("kept on this device only, so not in the reply", user.visible);

        // Parses the user's own JSON output to check the round trip.
        UserInfo again = Model.fromJson(UserInfo.class, user.toString());
        assertEquals("Bea", again.displayName);
        assertEquals(Long.valueOf(2), again.credit.timeLimitCoin);
        assertEquals("LUXURY", again.getMoreInfo().brandType);
        // visible is left out of the JSON form.
        assertFalse(user.toString().contains("visible"));
    }
}
