package com.pf.common.rx.hangup;

/**
 * When work that ends later may still reach its receiver (an activity, a fragment, a view).
 */
public final class HangupConditions {

    private HangupConditions() {
    }

    public interface HangupCondition {
        /**
         * @return false when the receiver is gone, so the result should be dropped
         */
        boolean pass();
    }
}
