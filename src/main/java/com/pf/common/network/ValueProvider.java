package com.pf.common.network;

import com.pf.common.utility.HttpRequest;

/**
 * Source of the HttpRequest to send, read through get().
 */
public interface ValueProvider {
    HttpRequest get();
}
