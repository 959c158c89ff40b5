package com.renvivel.model;

/**
 * Base of the app's data types. An entity has no id, object id or timestamp unless a subclass
 * gives one.
 */
public class Entity {
    public Long getId() {
        return null;
    }

    public Long getObjectId() {
        return null;
    }

    public Long getTimestamp() {
        return null;
    }
}
