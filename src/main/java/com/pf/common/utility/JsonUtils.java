/*
 * Converts any object into a string-to-string map by serializing it to JSON with one shared Gson
 * instance and parsing that JSON back as Map<String, String>.
 */
package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public final class JsonUtils {

    public static final Gson gson = new Gson();

    private static final Type mapType = new TypeToken<Map<String, String>>() { }.getType();

    public static Map<String, String> toMap(Object object) {
        return gson.fromJson(gson.toJson(object), mapType);
    }
}
