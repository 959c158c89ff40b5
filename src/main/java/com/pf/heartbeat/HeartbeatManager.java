package com.pf.heartbeat;

import io.reactivex.Single;

import java.util.List;

/**
 * Jobs are matched by their DataType's intent action, so each data type has at most one scheduled
 * job. PfWorkManager.getInstance returns the implementation.
 */
public interface HeartbeatManager {

    /**
     * Schedules or replaces an exist job.
     *
     * @see #findJob(PfWorkManager.DataType)
     * @see #getInfos()
     * @see #cancel(PfWorkManager.DataType)
     */
    void schedule(PfWorkManager.PingJob job);

    /**
     * Finds a job that match the given data type.
     * if no job found, return null
     *
     * @param type or data type
     * @return PingJob
     * @see #cancel(PfWorkManager.DataType)
     * @see #getInfos()
     */
    PfWorkManager.PingJob findJob(PfWorkManager.DataType type);

    /**
     * Cancels a job that match the given data type.
     *
     * @param type or data type
     * @see #findJob(PfWorkManager.DataType)
     * @see #schedule(PfWorkManager.PingJob)
     * @see #getInfos()
     */
    void cancel(PfWorkManager.DataType type);

    /**
     * Gets a list of job infos.
     *
     * @return SingleX
     * @see #cancel(PfWorkManager.DataType)
     */
    Single<List<WorkSummary>> getInfos();

}
