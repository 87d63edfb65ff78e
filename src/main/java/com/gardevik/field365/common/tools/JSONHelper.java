/*
 * Holds one shared Gson configured with a single date pattern, so every caller that serializes or
 * parses through these methods reads and writes dates the same way.
 */
package com.gardevik.field365.common.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON工具类，日期(java.util.Date 与 java.sql.Date)统一为 yyyy-MM-dd HH:mm:ss
 */
public class JSONHelper {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Gson gson = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create();

    public static Gson GetGson() {
        return gson;
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Type overload for generic targets such as lists, where a Class cannot carry the element
     * type.
     */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
