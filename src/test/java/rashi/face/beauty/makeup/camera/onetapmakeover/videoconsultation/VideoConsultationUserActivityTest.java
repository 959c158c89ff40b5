package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUserActivityTest {

    @Test
    public void withoutTheConsultationServerTheBrandListShowsTheError() throws Exception {
        Robolectric.buildActivity(VideoConsultationUserActivity.class).setup();
        Dialog dialog = null;
        for (int i = 0; i < 200 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Something went wrong with the consultation. Please try again later.",
                ((TextView) dialog.findViewById(R.id.alertDialog_text)).getText().toString());
    }
}
