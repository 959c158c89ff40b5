package com.renvivel.model;

/**
 * Base of the app's data types. An entity has no id, object id or timestamp unless a subclass
 * gives one; the models give their id as their "timestamp" (the key of their cached copy), so
 * that is their id unless they name one.
 */
public class Entity {
    public Long getId() {
        return getTimestamp();
    }

    public Long getObjectId() {
        return null;
    }

    public Long getTimestamp() {
        return null;
    }
}
