/*
 * Reads Android system properties by loading android.os.SystemProperties through the context's
 * class loader and calling its static get or getBoolean by reflection. Both public getters go
 * through invoke, and any exception, from lookup, call or cast, returns the caller's default.
 */
package com.mirino.api;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the hidden android.os.SystemProperties through the context's class loader. Any failure
 * gives the default.
 */
public class SystemPropertiesProxy {

    /**
     * Returns an empty string when the property is unset.
     */
    public static String get(Context context, String key) {
        return get(context, key, "");
    }

    /**
     * The default is passed on to SystemProperties.get, so an unset key yields def from the
     * platform, while a reflection failure yields def from the catch.
     */
    public static String get(Context context, String key, String def) {
        try {
            return (String) invoke(context, "get", String.class, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            // The cast unboxes the result, so a null return throws NullPointerException inside the
            // try and also ends in def.
            return (Boolean) invoke(context, "getBoolean", boolean.class, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    private static Object invoke(Context context, String name, Class<?> defType, String key, Object def)
            throws Exception {
        Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
        // defType picks the overload: String.class matches get(String, String), and the primitive
        // boolean.class matches getBoolean(String, boolean), where Boolean.class would not.
        Method method = systemProperties.getMethod(name, String.class, defType);
        // The receiver is null because both methods are static.
        return method.invoke(null, key, def);
    }
}
