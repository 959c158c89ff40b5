package com.torletro.clrtc.util;

import java.lang.reflect.Field;

/**
 * Reads fields that a library keeps to itself.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The value of the long field name of target, declared by type; 0 when there is no such field.
     */
    public static long getLongField(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.getLong(target);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }
}
