/*
 * Robolectric tests of AccountManager's static sign-in state. Asking for a token while signed out
 * opens the sign-up page, and from there AccountActivity; once signed in, the token comes back at
 * once and a reload reads the same account back. Backing out of the sign-up page cancels the
 * pending request, and a third test checks how the country follows the picked locale. Recorder
 * serves as both callback and listener and writes every call to one list, so the tests check
 * account changes and token results in the order they came. next builds the screen an activity
 * started from the intent it recorded.
 */
package com.torletro.beautycircle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.AccountActivity;

import com.renvivel.model.network.account.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * Records every call as text, so a whole sequence such as "changed Ann" then "success <token>"
     * can be compared with a single assertEquals.
     */
    private static final class Recorder implements AccountManager.AccountCallback, AccountManager.AccountListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onSuccess(String accountToken) { calls.add("success " + accountToken); }
        @Override public void onFail() { calls.add("fail"); }
        @Override public void onCancel() { calls.add("cancel"); }
        /**
         * A null user is recorded as "changed null", so a change to no account still shows up in
         * the list.
         */
        @Override public void onAccountChanged(UserInfo userInfo) {
            calls.add("changed " + (userInfo == null ? null : userInfo.displayName));
        }
    }

    /** Opens the screen that the activity started last (as the system would). */
    private static Activity next(Activity activity) throws ClassNotFoundException {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // Loads the started class by name and narrows it with asSubclass, so any Activity subclass
        // can be built. If nothing was started, intent is null and this throws.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    @Test
    public void aRequestForTheTokenWaitsForTheSignInAndTheAccountIsKept() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 42L, "Ann");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Recorder recorder = new Recorder();
            // The listener records onAccountChanged alongside the callback's result. It is removed
            // at the end so later tests' account changes do not reach it.
            AccountManager.addAccountListener(recorder);

            AccountManager.requestAccountToken(activity, "Sign in to like", recorder);
            // Signed out, the request opens the sign-up page with the given prompt as its title.
            Activity signUpPage = next(activity);
            assertEquals("Sign in to like", ((TextView) signUpPage.findViewById(R.id.bc_register_title)).getText().toString());
            signUpPage.findViewById(R.id.bc_have_an_account).performClick();
            // The sign-in page is started for a result, so it is taken from the for-result record
            // and built from that intent.
            ShadowActivity.IntentForResult forResult = Shadows.shadowOf(signUpPage).getNextStartedActivityForResult();
            Activity account = Robolectric.buildActivity(AccountActivity.class, forResult.intent).setup().get();
            ((EditText) account.findViewById(R.id.account_email)).setText("ann@example.com");
            ((EditText) account.findViewById(R.id.account_password)).setText("secret1");
            account.findViewById(R.id.account_sign_in).performClick();
            // Polls up to 250 rounds of 20 ms until both calls arrive: the account change and the
            // token result.
            for (int i = 0; i < 250 && recorder.calls.size() < 2; i++) {
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            String token = AccountManager.getAccountToken();
            // The listener hears the new account before the callback gets the token.
            assertEquals(List.of("changed Ann", "success " + token), recorder.calls);

            // A new start reads the account back from the account store.
            AccountManager.reloadAccount(false, false, null).get();
            assertEquals(token, AccountManager.getAccountToken());
            assertEquals(Long.valueOf(42L), AccountManager.getUserId());
            assertEquals("Ann", AccountManager.getUserInfo().displayName);

            // Signed in: the token comes at once and no page opens.
            recorder.calls.clear();
            // Drains every start recorded so far, so the null check after the next request sees
            // only what that request started.
            while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
                // the screens started so far
            }
            AccountManager.requestAccountToken(activity, null, recorder);
            assertEquals(List.of("success " + token), recorder.calls);
            assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
            AccountManager.removeAccountListener(recorder);
        }
    }

    @Test
    public void leavingTheSignUpPageCancelsTheWaitingRequest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        AccountManager.requestAccountToken(activity, null, recorder);
        // Backing out of the sign-up page is what ends the waiting request with onCancel.
        next(activity).onBackPressed();
        assertEquals(List.of("cancel"), recorder.calls);
        // No account was created, so the token stays null.
        assertNull(AccountManager.getAccountToken());
    }

    @Test
    public void theCountryIsThePickedLocalesElseTheDevicesOne() {
        // With no locale picked, getCountry falls back to the country of the JVM's default locale.
        AccountManager.setServerName("TEST_COUNTRY");
        AccountManager.setLocale(null);
        assertEquals(java.util.Locale.getDefault().getCountry(), AccountManager.getCountry());
        // An app locale of zh_CN gives country "CN", which counts as the China region; en_US does
        // not.
        AccountManager.setAppLocale("zh_CN");
        assertEquals("CN", AccountManager.getCountry());
        assertTrue(AccountManager.isChinaRegion());
        AccountManager.setAppLocale("en_US");
        assertFalse(AccountManager.isChinaRegion());
    }
}
