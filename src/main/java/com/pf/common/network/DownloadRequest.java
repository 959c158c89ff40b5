/*
 * Fluent base for a request that yields one result of type T as a Single. Subclasses read the
 * activity, cache strategy and priority set here, which default to DELAY_ONE and NORMAL, and build
 * the Single in toObservable.
 */
package com.pf.common.network;

import android.app.Activity;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

public abstract class DownloadRequest<T> {
    protected Activity activity;
    protected CacheStrategies.Strategy strategy = CacheStrategies.Strategy.DELAY_ONE;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

    public DownloadRequest<T> setStrategy(CacheStrategies.Strategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public DownloadRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    /**
     * A null activity is refused here, but the field stays null until this is called.
     */
    public DownloadRequest<T> setActivity(Activity activity) {
        this.activity = Preconditions2.checkNotNull(activity);
        return this;
    }

    public abstract Single<T> toObservable();
}
