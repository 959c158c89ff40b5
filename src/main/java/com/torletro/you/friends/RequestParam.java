package com.torletro.you.friends;

/**
 * One named value of a form sent to the server.
 */
public class RequestParam {
    public final String name;
    public final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
