/*
 * Reads the call settings that RemoteConfig stores as a JSON string in the call preferences; a
 * missing or unreadable value gives an empty object.
 */
package com.gallalio.app;

import android.content.Context;

import org.json.JSONObject;

/** 来电配置（如 zt=1 由来电页自行响铃）。 */
public final class CallConfig {
    static final String PREFS = "aixiao_call";
    static final String KEY = "call_config";
    private CallConfig() {}

    public static JSONObject read(Context ctx) {
        try { return new JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}")); }
        catch (Throwable e) { return new JSONObject(); }
    }
}
