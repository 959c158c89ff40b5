// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// what starts a fun-sticker event, in the engine's order.
package com.torletro.youcammakeup.jniproxy;

public enum VN_Event_Trigger {
    VN_EVENT_TRIGGER_NONE,
    VN_EVENT_TRIGGER_BY_MOUTH_OPEN,
    VN_EVENT_TRIGGER_BY_EYE_BLINK;

    /** The constant at the engine's value (its ordinal). */
    public static VN_Event_Trigger swigToEnum(int value) {
        VN_Event_Trigger[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + VN_Event_Trigger.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
