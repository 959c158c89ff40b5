/*
 * Adapts a Runnable to an RxJava Action, and the runnable field must be set before run.
 */
package com.pf.common.concurrent;

import io.reactivex.functions.Action;

class RunnableAction implements Action {
    Runnable runnable;
    @Override
    public void run() {
        runnable.run();
    }
}
