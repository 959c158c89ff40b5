package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeadsetMonitorTest {

    @Test
    public void pluggingAHeadsetTurnsTalkBackOnAndUnpluggingOff() {
        Application app = RuntimeEnvironment.getApplication();
        HeadsetMonitor.INSTANCE.register(app);

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1));

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1));
    }
}
