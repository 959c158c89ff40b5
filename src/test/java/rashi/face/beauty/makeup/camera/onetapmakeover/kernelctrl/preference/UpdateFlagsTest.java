/*
 * Checks that each app update has its own done flag, and that those flags live in the quick-launch
 * preference store rather than the general one, so only clearing the quick-launch store resets
 * them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlagsTest {

    @Test
    public void aMarkedUpdateReadsAsRunAloneAndClearAllForgetsIt() {
        // A fresh store starts with no update marked.
        assertFalse(UpdateFlags.hasRun4_8Update());

        UpdateFlags.markRun4_8Update();

        assertTrue(UpdateFlags.hasRun4_8Update());
        assertFalse("each update has its own flag", UpdateFlags.hasRun4_6Update());
        assertFalse(UpdateFlags.hasRun5_1Update());

        // Clearing the general settings must leave the update flag untouched.
        PreferenceHelper.clearAll();
        assertTrue("the general settings are another store", UpdateFlags.hasRun4_8Update());

        // The flag is kept in this store, so clearing it resets the flag.
        QuickLaunchPreferenceHelper.clearAll();
        assertFalse(UpdateFlags.hasRun4_8Update());
    }
}
