/*
 * Runs the consultation reminder sync as a heartbeat ping job. The work manager reads the schedule
 * object, and when the job is due it calls run, which records the run time and then syncs the
 * reminder registrations again. The schedule and run share lastRunTime, which is volatile so a
 * write in run is seen by the schedule's reads on any thread.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.heartbeat;

import com.pf.heartbeat.PfWorkManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.OneOnOneRemindService;

/**
 * The periodic job of the consultation reminders (ONE_ON_ONE_REMIND): once a day, and on each
 * heartbeat, the brands the user asked to be reminded of register their next service start again.
 */
public final class OneOnOneRemindProvider extends PfWorkManager.BasePingJob {
    private static final long PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);

    private volatile long lastRunTime;

    private final PfWorkManager.PingSchedule schedule = new PfWorkManager.PingSchedule() {
        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
        }

        @Override
        public long getPeriodMillis() {
            return PERIOD_MILLIS;
        }

        @Override
        public long getLastRunTime() {
            return lastRunTime;
        }

        @Override
        public long nextRunTime(long currentTime) {
            // Zero means the job has not run in this process yet, so it is due at once. Otherwise
            // it is due a day after the last run: a last run at 1,000 ms gives 86,401,000 ms.
            return lastRunTime == 0 ? currentTime : lastRunTime + PERIOD_MILLIS;
        }

        @Override
        public boolean isDueAt(long currentTime) {
            return currentTime >= nextRunTime(currentTime);
        }

        @Override
        public long getDelayMillis() {
            return 0;
        }
    };

    @Override
    protected void run() {
        // The time is stamped before the sync, so the next due time counts from the start of this
        // run.
        lastRunTime = System.currentTimeMillis();
        OneOnOneRemindService.syncRegistrations();
    }

    @Override
    public PfWorkManager.PingSchedule getSchedule() {
        return schedule;
    }

    @Override
    public Map<String, String> getParams() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
