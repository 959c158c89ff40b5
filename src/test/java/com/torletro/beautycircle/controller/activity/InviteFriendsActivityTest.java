package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    /** On the contacts tab, "Invite by text message" starts a text message carrying the invite. */
    @Test
    public void textMessageInviteCarriesTheInvite() {
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        invite.findViewById(R.id.bc_invite_via_contacts).performClick();

        Intent sent = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto", sent.getData().getScheme());
        assertTrue(sent.getStringExtra("sms_body").startsWith(invite.getString(R.string.bc_invite_message)));
    }
}
