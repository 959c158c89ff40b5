/*
 * Checks that a focus-moving callback on AutoFocusMoveListener gates LiveMakeupCtrl.canOperate:
 * while focus moves, a call whose first argument is false is refused and one whose first argument
 * is true passes, and a focus-stop callback lifts the wait.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pf.makeupcam.camera.LiveMakeupCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoFocusMoveListenerTest {

    @Test
    public void operationsWaitWhileTheCameraFocusMoves() {
        AutoFocusMoveListener listener = new AutoFocusMoveListener();
        listener.onAutoFocusMoving(true, null);
        assertFalse(LiveMakeupCtrl.canOperate(false, true));
        assertTrue(LiveMakeupCtrl.canOperate(true, true));

        listener.onAutoFocusMoving(false, null);
        assertTrue(LiveMakeupCtrl.canOperate(false, true));
    }
}
