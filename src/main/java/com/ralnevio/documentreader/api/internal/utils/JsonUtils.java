/*
 * Turns params objects into org.json trees by reflection so they can be handed to the core. toJson
 * walks the public non-static fields, toJsonValue converts each value, and toJsonValue calls back
 * into toJson for any nested object that is not a JSON-ready type. put wraps JSONObject.put so
 * that callers need no checked-exception handling.
 */
package com.ralnevio.documentreader.api.internal.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * JSON helpers for building the core's input.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** Puts a value without a checked exception; a failure is rethrown unchecked. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // JSONObject.put fails on a null key or on a NaN or infinite number; such a failure
            // reaches the caller as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** The public instance fields of a params object as plain JSON; null fields are left out. */
    public static JSONObject toJson(Object source) {
        JSONObject json = new JSONObject();
        // getFields also returns public fields inherited from superclasses, so those are
        // serialized too.
        for (Field field : source.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = toJsonValue(field.get(source));
                if (value != null) {
                    put(json, field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        // A Collection is converted to an array here so that it falls into the array branch below.
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        // Primitive arrays are handled as well, element by element, so byte[]{1, 2} becomes the
        // JSON array [1, 2] and not a string.
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        return toJson(value);
    }
}
