/*
 * Ordering bases added in Task.getOrderKey, keeping FOREGROUND keys below BACKGROUND ones.
 */
package com.pf.common.downloader;

public enum Priority {
    /** prefix is 10^16 */
    FOREGROUND(10000000000000000L),
    /** prefix is 2 * 10^16 */
    BACKGROUND(20000000000000000L);

    final long prefix;

    Priority(long prefix) {
        this.prefix = prefix;
    }
}
