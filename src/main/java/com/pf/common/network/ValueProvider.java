package com.pf.common.network;

/**
 * Source of a value made when it is needed (the HttpRequest to send), read through get().
 */
public interface ValueProvider<T> {
    T get();
}
