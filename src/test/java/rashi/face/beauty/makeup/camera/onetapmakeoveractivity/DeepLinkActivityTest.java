package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationRedirectActivity;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /** App links reach the screen whose intent filter takes them: a makeup-cam link the camera, the launcher link the launcher. */
    @Test
    public void linksOpenTheirScreens() {
        Uri makeupCam = Uri.parse("ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03");
        Intent camera = open(makeupCam);
        assertEquals(LiveCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(makeupCam, camera.getData());
        assertEquals(LauncherActivity.class.getName(), open(Uri.parse("ymk://launcher")).getComponent().getClassName());
    }

    /** A consult link (the advisor list's history link) opens the consult redirect screen on the page and fields the link names. */
    @Test
    public void consultLinkOpensItsPage() {
        Intent redirect = open(Uri.parse("ymk://action_consult/calling_history?BackActivity=CALL_END&BAInfo=%7B%7D"));
        assertEquals(VideoConsultationRedirectActivity.class.getName(), redirect.getComponent().getClassName());
        Intent page = Robolectric.buildActivity(VideoConsultationRedirectActivity.class, redirect).create().get().getIntent();
        assertEquals(VideoConsultationRedirectActivity.RedirectPage.CALLING_HISTORY.ordinal(), page.getIntExtra("page", -1));
        assertEquals("CALL_END", page.getStringExtra("BackActivity"));
        assertEquals("{}", page.getStringExtra("BAInfo"));
    }

    private static Intent open(Uri link) {
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }
}
