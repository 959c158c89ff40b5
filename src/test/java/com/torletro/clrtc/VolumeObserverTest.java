/*
 * Sets the voice-call stream volume through the shadowed AudioManager and collects in a list each
 * percentage that VolumeObserver hands to its callback. The test checks three things: nothing is
 * reported while no audio device is routed, a device switch at an unchanged volume reports once,
 * and a new volume reports again.
 */
package com.torletro.clrtc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.torletro.clrtc.rtc.RTCAudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolumeObserverTest {

    @Test
    public void reportsTheVolumeOfTheRoutedDeviceAsPercentOnlyWhenItChanges() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max / 2, 0);
        List<Integer> reported = new ArrayList<>();
        VolumeObserver observer = new VolumeObserver(context, new Handler(Looper.getMainLooper()), reported::add);

        observer.onChange(true);
        assertEquals("no device routed: nothing reported", List.of(), reported);

        observer.setAudioDevice(RTCAudioManager.AudioDevice.SPEAKER_PHONE);
        observer.setAudioDevice(RTCAudioManager.AudioDevice.WIRED_HEADSET);
        // The expected value uses integer division before the percent, as the observer's input
        // does. For a maximum of 5, max / 2 is 2, giving 40, not 50. The switch from speaker to
        // headset at the same volume added no second entry.
        assertEquals(List.of(Math.round((max / 2) * 100f / max)), reported);

        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
        observer.onChange(true);
        assertEquals(100, (int) reported.get(reported.size() - 1));
        observer.unregister();
    }
}
