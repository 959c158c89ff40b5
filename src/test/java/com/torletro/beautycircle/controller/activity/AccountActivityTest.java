/*
 * Runs the account flows through the real launcher. Each test opens a StandIns in
 * try-with-resources so it is closed at the end, then starts LauncherActivity through launch(). It
 * signs up, in or out with the AppSignIn helpers and checks AccountManager, UserSession and the
 * visible register button. Sign-out is awaited on its returned future and then the main looper is
 * idled, so posted UI updates land before the checks. In the error cases the test reads the latest
 * dialog's text and dismisses it before the next attempt.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/**
 * Signing up, out and in from the launcher's Me tab, against the BeautyCircle stand-in; the
 * signed-in user is also the chat module's user.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * Uses the package manager's launch intent so the launcher gets the intent a device would
     * send. setup() runs create, start and resume, and idling the main looper afterwards lets
     * posted startup work finish before the session is inspected.
     */
    private static LauncherActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    @Test
    public void aNewUserSignsUpSignsOutAndLogsInAgain() throws Exception {
        try (StandIns standIns = new StandIns()) {
            LauncherActivity launcher = launch();
            // Before any sign-in the chat session's token is the empty string, not null.
            assertEquals("", UserSession.getInstance().getToken());

            assertTrue(AppSignIn.signUp(launcher, "ann@example.com", "secret1"));
            assertEquals("ann@example.com", AccountManager.getUserInfo().email);
            assertEquals(standIns.social.getAccountUserId("ann@example.com"), AccountManager.getUserId());
            assertEquals(AccountManager.getAccountToken(), UserSession.getInstance().getToken());
            // Once the account exists, the Me tab's register button is no longer shown.
            assertFalse(launcher.findViewById(R.id.register_now_btn).isShown());

            // the log out of the account page
            AccountManager.signOut(true, false, BcLib.getServerMode()).get();
            // get() waits for the sign-out to complete. Idling then runs what it posted to the
            // main thread, and the token and button assertions below depend on that work.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", UserSession.getInstance().getToken());
            assertTrue(launcher.findViewById(R.id.register_now_btn).isShown());

            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            assertEquals(standIns.social.getAccountUserId("ann@example.com"), AccountManager.getUserId());
            assertEquals(AccountManager.getAccountToken(), UserSession.getInstance().getToken());
        }
    }

    @Test
    public void refusesAWrongPasswordAnUnknownOrEmptyEmailAndATakenOrShortSignUp() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // Bea's user id is 7, which the final successful sign-in checks through getUserId.
            standIns.social.addAccount("bea@example.com", "right-one", 7, "Bea");
            LauncherActivity launcher = launch();
            // Opens the sign-in screen from the have-an-account button. opened keeps the account
            // activity, used here to resolve error strings, and the sign-up page checked at the
            // end.
            AppSignIn.Opened opened = AppSignIn.open(launcher, R.id.bc_have_an_account);
            Activity account = opened.account;

            assertFalse(AppSignIn.finish(opened, "bea@example.com", "wrong-one", R.id.account_sign_in));
            // A server refusal shows the localized message followed by its numeric code in
            // parentheses: wrong password gives 419, an empty email 421, and a taken email 422.
            assertEquals(account.getString(R.string.bc_register_error_invalid_password) + " (419)", AppSignIn.dialogText());
            // Each dialog is dismissed so that the next dialogText call reads the dialog from the
            // next attempt.
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(AppSignIn.finish(opened, "", "right-one", R.id.account_sign_in));
            assertEquals(account.getString(R.string.bc_register_forgetpassword_invalid_account) + " (421)", AppSignIn.dialogText());
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(AppSignIn.finish(opened, "bea@example.com", "another", R.id.account_sign_up));
            assertEquals(account.getString(R.string.bc_register_error_account_exists) + " (422)", AppSignIn.dialogText());
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(AppSignIn.finish(opened, "cid@example.com", "short", R.id.account_sign_up));
            // A password such as "short" fails the format check, whose message has no code suffix.
            // No token and no account for cid result, as the next two asserts confirm.
            assertEquals(account.getString(R.string.bc_register_error_invalid_password_format), AppSignIn.dialogText());
            ShadowDialog.getLatestDialog().dismiss();
            assertNull(AccountManager.getAccountToken());
            assertNull(standIns.social.getAccountUserId("cid@example.com"));

            // After all the refusals, the same opened screen still signs Bea in, and the sign-up
            // page is finishing once she is signed in.
            assertTrue(AppSignIn.finish(opened, "bea@example.com", "right-one", R.id.account_sign_in));
            assertEquals(Long.valueOf(7), AccountManager.getUserId());
            assertEquals("Bea", AccountManager.getDisplayName());
            assertTrue(opened.signUpPage.isFinishing());
        }
    }

    @Test
    public void facebookSignsNoOneIn() throws Exception {
        try (StandIns standIns = new StandIns()) {
            LauncherActivity launcher = launch();
            // Pressing the Facebook button ends in the service-failed dialog naming Facebook, read
            // after idling, and no account token is stored.
            AppSignIn.Opened opened = AppSignIn.open(launcher, R.id.bc_fb_login);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(opened.account.getString(R.string.bc_account_service_failed, "Facebook"), AppSignIn.dialogText());
            assertNull(AccountManager.getAccountToken());
        }
    }
}
