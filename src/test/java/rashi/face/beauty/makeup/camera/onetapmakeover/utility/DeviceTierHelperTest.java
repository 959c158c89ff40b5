/*
 * Checks that DeviceTierHelper.applyDeviceTuning decides the device tier on its first run and
 * marks it checked in PreferenceHelper. Later runs must leave the stored result alone.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.facebook.device.yearclass.YearClass;
import com.pf.common.PfCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceTierHelperTest {

    /** The tier is worked out once, from the year class and threshold, and then kept. */
    @Test
    public void tierIsEvaluatedOnceAndKept() {
        // The expected outcome comes from the device's year class, where 2015 or later counts as
        // recent.
        boolean recent = YearClass.get(PfCommon.getContext()) >= 2015;
        assertFalse(PreferenceHelper.isDeviceTierChecked());

        DeviceTierHelper.applyDeviceTuning(30f).blockingAwait();
        assertTrue(PreferenceHelper.isDeviceTierChecked());
        assertEquals(recent, DeviceTierHelper.isEnabledByPreference());

        // A second run with threshold 0 must not change the result, because the tier was already
        // checked.
        DeviceTierHelper.applyDeviceTuning(0f).blockingAwait();
        assertEquals(recent, DeviceTierHelper.isEnabledByPreference());
    }
}
