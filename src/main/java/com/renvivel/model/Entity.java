package com.renvivel.model;

/**
 * Base of the app's data types. An entity has no timestamp unless a subclass gives one.
 */
public class Entity {
    public Long getTimestamp() {
        return null;
    }
}
