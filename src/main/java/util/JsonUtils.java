/*
 * Converts an optional Gson element to a Java value, giving the caller's default when the element
 * is absent or JSON null. Otherwise the matching getAs call converts it, and any exception it
 * throws for a mismatched type reaches the caller.
 */
package util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads optional values of the page's messages. An absent (null) or JSON null element gives the
 * default.
 */
public class JsonUtils {
    public static String getString(JsonElement element, String defaultValue) {
        return isMissing(element) ? defaultValue : element.getAsString();
    }

    public static long getLong(JsonElement element, long defaultValue) {
        return isMissing(element) ? defaultValue : element.getAsLong();
    }

    public static boolean getBoolean(JsonElement element, boolean defaultValue) {
        return isMissing(element) ? defaultValue : element.getAsBoolean();
    }

    public static JsonObject getObject(JsonElement element, JsonObject defaultValue) {
        return isMissing(element) ? defaultValue : element.getAsJsonObject();
    }

    /**
     * Both checks are needed: JsonObject.get gives Java null for a missing key, while an explicit
     * null in the JSON gives JsonNull.
     */
    private static boolean isMissing(JsonElement element) {
        return element == null || element.isJsonNull();
    }
}
