package com.google.android.ads.gms.tasks;

/**
 * Told once when a Task completes, whether it succeeded or failed.
 */
public interface OnCompleteListener<TResult> {
    void a(Task<TResult> task);
}
