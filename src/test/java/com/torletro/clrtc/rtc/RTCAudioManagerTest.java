/*
 * Checks that RTCAudioManager, started while the Bluetooth adapter shadow already reports a
 * connected headset profile, routes the call to Bluetooth straight away. The listener receives
 * exactly one BLUETOOTH route, and SCO is on in the AudioManager.
 */
package com.torletro.clrtc.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTCAudioManagerTest {

    @Test
    public void aBluetoothHeadsetConnectedBeforeTheCallTakesItsAudio() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the connected state are in place before create and start, so the
        // headset is already there when the manager starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        List<RTCAudioManager.AudioDevice> routes = new ArrayList<>();
        RTCAudioManager audio = RTCAudioManager.create(app);
        audio.setListener(routes::add);

        audio.start();

        assertEquals(List.of(RTCAudioManager.AudioDevice.BLUETOOTH), routes);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
        audio.stop();
    }
}
