package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    private static Intent open(Uri link) {
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }
}
