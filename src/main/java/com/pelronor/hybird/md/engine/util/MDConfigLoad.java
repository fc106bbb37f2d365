/*
 * Reads assets/Config.json into one static JSONObject that the rest of the engine queries.
 * checkVersion always reloads from assets and compares the config's version with the one stored in
 * the "mdconfig" preferences. getConfig loads only when nothing is cached yet. Any read or parse
 * failure becomes an IllegalStateException, so no caller ever gets a null config.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The app's config, assets/Config.json: the start page, the page modules by name and the
 * sections of third-party modules.
 */
public class MDConfigLoad {
    private static final String CONFIG_FILE = "Config.json";
    /**
     * Filled by whichever of checkVersion or getConfig runs first; checkVersion replaces it on
     * every call.
     */
    private static JSONObject config;

    /**
     * Loads the config; a version other than the one seen last is logged and remembered.
     */
    public static void checkVersion() {
        Context context = MDApplication.getContext();
        config = load(context);
        String version = config.optString("version");
        SharedPreferences sp = context.getSharedPreferences("mdconfig", Context.MODE_PRIVATE);
        // optString gives "" when the version is missing, and a first run has no stored value, so
        // a first run always logs and stores the version.
        if (!version.equals(sp.getString("version", null))) {
            MDModlueUtil.log("config version " + version);
            sp.edit().putString("version", version).apply();
        }
    }

    public static JSONObject getConfig(Context context) {
        if (config == null)
            config = load(context);
        return config;
    }

    private static JSONObject load(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("assets/" + CONFIG_FILE + " is missing or broken", e);
        }
    }
}
