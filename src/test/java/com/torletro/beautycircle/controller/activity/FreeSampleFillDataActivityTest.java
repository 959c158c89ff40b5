package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeSampleFillDataActivityTest {

    @After
    public void reset() {
        AccountManager.signOut();
        NetworkService.initResponse = null;
    }

    /** The free sample form opens the event's address page for the signed-in user. */
    @Test
    public void formLoadsTheEventsApplyPageWithTheUsersToken() {
        UserInfo user = new UserInfo();
        user.id = 7L;
        AccountManager.updateAccount("token-7", user, false);
        NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                "{\"event\":{\"loadFreeGiftAddressInputPage\":\"https://example.com/apply\"}}");
        Event.BrandEventInfo event = new Event.BrandEventInfo();
        event.id = 9L;
        event.organizerName = "Rosa";

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreeSampleFillDataActivity.class)
                .putExtra("brandEventInfo", event.toString());
        FreeSampleFillDataActivity form = Robolectric.buildActivity(FreeSampleFillDataActivity.class, intent).setup().get();

        String url = shadowOf(form.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://example.com/apply?"));
        assertTrue(url, url.contains("brandEventId=9"));
        assertTrue(url, url.contains("token=token-7"));
    }
}
