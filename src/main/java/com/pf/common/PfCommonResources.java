/*
 * Holds fixed integer resource identifiers in a nested Strings2 class; one is assigned in a static
 * initializer instead of inline.
 */
package com.pf.common;

public final class PfCommonResources {

    public static final class Strings2 {

        public static final int status_bar_notification_info_overflow = 2131692124;
        public static final int pfcommon_notification_channel_name;

        static {
            pfcommon_notification_channel_name = 2131691808;
        }
    }
}
