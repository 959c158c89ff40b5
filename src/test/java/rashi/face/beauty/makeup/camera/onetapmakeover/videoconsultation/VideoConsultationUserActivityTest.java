package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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
        Activity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        String error = activity.getString(R.string.consultation_error);
        String shown = "";
        for (int i = 0; i < 300 && !error.equals(shown); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(R.id.alertDialog_text);
            shown = message == null ? "" : message.getText().toString();
        }
        assertEquals(error, shown);
    }
}
