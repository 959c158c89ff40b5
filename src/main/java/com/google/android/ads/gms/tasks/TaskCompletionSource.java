package com.google.android.ads.gms.tasks;

/**
 * Makes a Task and completes it: a(result) and a(exception) complete it once, b(exception) fails
 * it unless it has completed already.
 */
public final class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> a() {
        return task;
    }

    public void a(TResult result) {
        if (!task.complete(null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void a(Exception exception) {
        if (!task.complete(exception)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean b(Exception exception) {
        return task.complete(exception);
    }
}
