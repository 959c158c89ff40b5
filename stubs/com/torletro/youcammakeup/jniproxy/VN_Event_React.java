// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// what a fun-sticker event does, in the engine's order.
package com.torletro.youcammakeup.jniproxy;

public enum VN_Event_React {
    VN_EVENT_REACT_NONE,
    VN_EVENT_REACT_RESET_LOOK,
    VN_EVENT_REACT_SHIFT_LOOK;

    /** The constant at the engine's value (its ordinal). */
    public static VN_Event_React swigToEnum(int value) {
        VN_Event_React[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + VN_Event_React.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
