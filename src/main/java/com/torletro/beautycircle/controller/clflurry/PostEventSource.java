package com.torletro.beautycircle.controller.clflurry;

/**
 * Where the post being made was started from (set by that page before the post is made).
 */
public class PostEventSource {
    public static String source;
}
