package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.BCRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class BAChatMenuActivityTest {

    @Test
    public void signedOutAdvisorIsAskedToSignIn() {
        Activity activity = Robolectric.buildActivity(BAChatMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Hi, Me anonymous", ((TextView) activity.findViewById(R.id.greeting)).getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
