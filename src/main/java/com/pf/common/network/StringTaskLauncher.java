/*
 * Starts a task on the given executor and returns a future for its string result.
 */
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

public interface StringTaskLauncher {
    ListenableFuture<String> startTask(NetworkTaskManager.TaskExecutor taskExecutor);
}
