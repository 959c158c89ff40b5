package com.torletro.beautycircle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renvivel.model.network.account.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    private static final class Recorder implements AccountManager.AccountCallback, AccountManager.AccountListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onSuccess(String accountToken) { calls.add("success " + accountToken); }
        @Override public void onFail() { calls.add("fail"); }
        @Override public void onCancel() { calls.add("cancel"); }
        @Override public void onAccountChanged(UserInfo userInfo) {
            calls.add("changed " + (userInfo == null ? null : userInfo.displayName));
        }
    }

    @Test
    public void signInWaitsForTheRegisterPageAndIsKeptInTheAccountStore() {
        AccountManager.setServerName("TEST_SIGN_IN");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        AccountManager.addAccountListener(recorder);

        AccountManager.requestAccountToken(activity, "Sign in to like", recorder);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torletro.beautycircle.controller.activity.BCRegisterActivity", next.getComponent().getClassName());
        assertEquals("Sign in to like", next.getStringExtra("Title"));

        UserInfo user = new UserInfo();
        user.id = 42L;
        user.displayName = "Ann";
        AccountManager.updateAccount("token-1", user, true);
        assertEquals(List.of("changed Ann", "success token-1"), recorder.calls);

        // A new start reads the account back from the Android account store.
        AccountManager.setServerName("TEST_SIGN_IN");
        assertEquals("token-1", AccountManager.getAccountToken());
        assertEquals(Long.valueOf(42L), AccountManager.getUserId());
        assertEquals("Ann", AccountManager.getUserInfo().displayName);

        // Signed in: the token comes at once and no page opens.
        recorder.calls.clear();
        AccountManager.requestAccountToken(activity, null, recorder);
        assertEquals(List.of("success token-1"), recorder.calls);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        AccountManager.signOut();
        AccountManager.setServerName("TEST_SIGN_IN");
        assertNull(AccountManager.getAccountToken());
        assertNull(AccountManager.getUserInfo());
        AccountManager.removeAccountListener(recorder);
    }

    @Test
    public void leavingTheRegisterPageCancelsTheWaitingRequest() {
        AccountManager.setServerName("TEST_CANCEL");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        AccountManager.requestAccountToken(activity, null, recorder);
        AccountManager.cancelLogin();
        assertEquals(List.of("cancel"), recorder.calls);

        // The cancelled request hears nothing of a later sign-in.
        AccountManager.updateAccount("token-2", new UserInfo(), false);
        assertEquals(List.of("cancel"), recorder.calls);
        assertSame("token-2", AccountManager.getAccountToken());
        AccountManager.signOut();
    }

    @Test
    public void theCountryIsThePickedLocalesElseTheDevicesOne() {
        AccountManager.setServerName("TEST_COUNTRY");
        AccountManager.setLocale(null);
        assertEquals(java.util.Locale.getDefault().getCountry(), AccountManager.getCountry());
        AccountManager.setAppLocale("zh_CN");
        assertEquals("CN", AccountManager.getCountry());
        assertTrue(AccountManager.isChinaRegion());
        AccountManager.setAppLocale("en_US");
        assertFalse(AccountManager.isChinaRegion());
    }
}
