/*
 * Serialises objects to JSON through one shared Gson, which is thread-safe.
 */
package com.taltedex.babala.util;

import com.google.gson.Gson;

public class UtilGson {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
