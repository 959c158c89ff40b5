/*
 * Snapshots one PingJob's schedule for display: its intent action, last success time, projected
 * next run and enabled flag, all fixed at construction.
 */
package com.pf.heartbeat;

public final class WorkSummary {

    private final String type;
    private final String startText;
    private final String timeText;
    private final boolean finished;

    public WorkSummary(PfWorkManager.PingJob job) {
        PfWorkManager.PingSchedule schedule = job.getSchedule();
        this.type = schedule.getDataType().getIntentAction();
        long now = System.currentTimeMillis();
        long startTime = PfWorkManager.getLastSuccessTime(schedule);
        this.startText = PfWorkManager.formatTime(startTime);
        // A last success time of -1 falls back to now. The next run is computed from 10 seconds
        // later, so a startTime of 1,000,000 asks nextRunTime(1,010,000).
        long recordTime = startTime != -1 ? startTime : now;
        this.timeText = PfWorkManager.formatTime(schedule.nextRunTime(recordTime + 10*1000));
        this.finished = job.isEnabled();
    }

    public String getType() {
        return type;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getStartText() {
        return startText;
    }

    public boolean isFinished() {
        return finished;
    }

}
