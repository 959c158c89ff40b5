/*
 * Holds a shared default Gson instance and a helper that reads a UTF-8 stream into an object of
 * the given class.
 */
package com.pf.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.io.IO;

import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonUtils {

    public static final Gson GSON = new GsonBuilder().create();

    /**
     * fromJson helper. It closes stream automatically.
     */
    public static <T> T fromJson(InputStream stream, Class<T> klass) {
        InputStreamReader reader = IO.newUtf8Reader(stream);
        try {
            return GSON.fromJson(reader, klass);
        } finally {
            // The reader is closed even when parsing throws.
            IO.closeQuietly(reader);
        }
    }
}
