/*
 * Sends the boot-completed broadcast to the application and checks that an alarm is then scheduled
 * whose pending intent targets DauPromoteReceiver.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DauPromoteBootReceiverTest {

    @Test
    public void afterABootThePromotionAlarmIsSetAgain() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The system's boot broadcast reaches the receiver the manifest declares for it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper is idled first; otherwise
        // the receiver would not have run when the alarms are read.
        ShadowLooper.idleMainLooper();

        // The pending intent of the next scheduled alarm is unwrapped to its saved intent, and
        // that intent's component must name the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(DauPromoteReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
