package com.torletro.beautycircle.utility;

/**
 * Common models
 */

public interface Models {
    /**
     * Minimal contract for a selectable entry with an integer id and a display name.
     */
    interface Item {
        int getId();
        String getName();
    }
}
