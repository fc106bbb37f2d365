/*
 * Thin lookups into the config held by MDConfigLoad, plus a logger that writes at warning level
 * under one fixed tag.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Helpers for page modules.
 */
public class MDModlueUtil {
    public static final String TAG = "MDModule";

    /** The JSON of a named section of the app's config, "{}" when it has none. */
    public static String getThirdConfigInfo(String name, Context context) {
        JSONObject section = MDConfigLoad.getConfig(context).optJSONObject(name);
        return section == null ? "{}" : section.toString();
    }

    /** The class of the page module the config names, null when it names none. */
    public static String getModuleClass(String name, Context context) {
        JSONObject modules = MDConfigLoad.getConfig(context).optJSONObject("modules");
        // The null fallback keeps an unlisted name as null rather than the empty string that
        // optString would otherwise return.
        return modules == null ? null : modules.optString(name, null);
    }

    public static void log(String message) {
        // Every message goes out at warning level under TAG.
        Log.w(TAG, message);
    }
}
