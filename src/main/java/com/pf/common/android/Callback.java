/*
 * A single action with no arguments and no result, run on demand.
 */
package com.pf.common.android;

public interface Callback {
    void invoke();
}
