/*
 * Signs a new account up through AppSignIn from the launcher, then pauses and resumes the launcher
 * so it shows the consent dialog. The terms button's intent must open BcWebViewerActivity at the
 * served address. The test fetches that address over HTTP to check the body and the ETag header,
 * then checks that agreeing closes the dialog.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/**
 * A signed-in user who has not agreed yet is asked on the start screen: the terms of service open
 * in the app's web viewer, from the page the BeautyCircle stand-in serves with its ETag.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsAndPrivacyTest {

    @Test
    public void theConsentOpensTheServedTermsAndAgreeingCloses() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // The document's name must reappear at the end of the URL under /legal/.
            standIns.social.putDocument("terms_of_service_en_US.html", "<html><body>Be kind.</body></html>");
            // The package manager's launch intent starts the launcher as the home screen would.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
            LauncherActivity launcher = controller.get();
            assertTrue(AppSignIn.signUp(launcher, "ann@example.com", "secret1"));
            // back on the start screen
            controller.pause().resume();
            // Idling runs the posted work, so the dialog is up before getLatestDialog reads it.
            shadowOf(Looper.getMainLooper()).idle();

            Dialog consent = ShadowDialog.getLatestDialog();
            assertTrue(consent.isShowing());
            consent.findViewById(R.id.terms_of_use_btn).performClick();
            Intent page = shadowOf(launcher).getNextStartedActivity();
            assertEquals(BcWebViewerActivity.class.getName(), page.getComponent().getClassName());
            String url = page.getStringExtra("RedirectUrl");
            assertEquals("http://127.0.0.1:8960/legal/terms_of_service_en_US.html", url);
            // A real HTTP connection checks that the exact address handed to the viewer serves the
            // stored page.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                assertEquals("<html><body>Be kind.</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Only the header's presence is checked, not its value.
            assertNotNull(connection.getHeaderField("ETag"));

            consent.findViewById(R.id.agree_btn).performClick();
            // Agreeing dismisses the same dialog object that was opened.
            assertFalse(consent.isShowing());
        }
    }
}
