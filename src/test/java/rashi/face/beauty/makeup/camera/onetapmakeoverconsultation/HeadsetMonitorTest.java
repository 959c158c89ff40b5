/*
 * Checks that HeadsetMonitor, once registered with the application, sets the secure
 * ACCESSIBILITY_ENABLED setting from headset state: 1 when a HEADSET_PLUG broadcast reports state
 * 1, 0 when it reports state 0. It also checks that registering sets 1 when a USB audio output
 * device is attached, even though the sticky plug broadcast says unplugged.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeadsetMonitorTest {

    @Test
    public void pluggingAHeadsetTurnsTalkBackOnAndUnpluggingOff() {
        Application app = RuntimeEnvironment.getApplication();
        HeadsetMonitor.INSTANCE.register(app);

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcasts are delivered on the main looper, so it is idled before reading; the default
        // of -1 would mark a setting never written.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1));

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1));
    }

    @Test
    public void anAttachedUsbHeadsetKeepsTalkBackOnAtRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()));
        // A sticky broadcast reaches a receiver as soon as it registers; its state 0 shows that
        // the USB device, not the plug state, decides the result.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));

        HeadsetMonitor.INSTANCE.register(app);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1));
    }
}
