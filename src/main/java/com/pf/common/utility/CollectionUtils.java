package com.pf.common.utility;

import com.pf.common.base.Preconditions2;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {

    /**
     * Returns {@code true} if the given collection is null or is empty
     * 
     * @return Returns {@code true} if the given collection c is null or empty
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Only null or zero length counts; an array holding only nulls is not empty.
     */
    public static <T> boolean isEmpty(T[] arr) {
        return arr == null || arr.length <= 0;
    }

    /**
     * Returns {@code true} if the given map is null or is empty
     * 
     * @return Returns {@code true} if the given map m is null or empty
     */
    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /**
     * Null counts as size 0.
     */
    public static int size(Collection<?> c) {
        return c != null ? c.size() : 0;
    }

    /**
     * Adds all the elements in {@code values} to {@code c} if {@code values}
     * is non-null.
     *
     * @param c the collection to which {@code values} should be added
     * @param values the values to add, may be {@code null}
     * @return {@code true} if {@code c} changed due to the call
     */
    public static <E> boolean addAll(Collection<? super E> c, Collection<? extends E> values) {
        // c is checked before values, so a null c is reached even when values is null.
        Preconditions2.checkNotNull(c,"c == null");
        if (values != null) {
            return c.addAll(values);
        }
        return false;
    }

    /**
     * Adds {@code value} to {@code c} if it is non-null.
     *
     * @param c the collection to which {@code value} should be added
     * @param value the value
     * @return {@code true} if {@code c} changed due to the call
     */
    public static <E> boolean addIfNotNull(
            Collection<? super E> c, E value) {
        Preconditions2.checkNotNull(c,"c == null");
        // A null value is never added. The result is c.add's, so a set that already holds the
        // value returns false.
        return value != null && c.add(value);
    }

    /**
     * Returns an empty list if {@code list} is null, otherwise {@code list} itself.
     */
    public static <E> List<E> nullToEmpty(List<E> list) {
        // The empty list is immutable; callers must not add to the result when the input was null.
        return (list == null) ? Collections.<E>emptyList() : list;
    }
}
