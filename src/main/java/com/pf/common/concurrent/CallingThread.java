/*
 * Supplies two ready-made executors: MAIN passes each command to PfCommon.runOnMainThread, while
 * ANY runs it immediately on the caller's thread.
 */
package com.pf.common.concurrent;

import com.pf.common.PfCommon;

import java.util.concurrent.Executor;

public enum CallingThread implements Executor {
    MAIN {
        @Override
        public void execute(final Runnable command) {
            PfCommon.runOnMainThread(command);
        }
    },
    ANY {
        @Override
        public void execute(final Runnable command) {
            command.run();
        }
    }
}
