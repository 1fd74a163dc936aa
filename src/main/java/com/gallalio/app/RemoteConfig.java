/*
 * Fetches the app's remote settings: the call settings are stored where CallConfig.read finds
 * them, and a pending wake request (a family member asking where the user is) posts the quiet
 * wake notice.
 */
package com.gallalio.app;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** 远端配置与唤醒请求。 */
public final class RemoteConfig {
    /** 有一次查询在跑；由发起方置位、查询线程结束时清掉。 */
    static volatile boolean running;
    private RemoteConfig() {}

    /** GET /api/config → {"call":{…},"wake":{"id":…}|null} */
    public static void handleWakeRequest(Context ctx) throws IOException, JSONException {
        String token = NotifyCenter.token(ctx);
        if (token.length() == 0) return;
        HttpURLConnection connection = NotifyScheduler.get("/api/config", token);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            JSONObject body = new JSONObject(NotifyScheduler.read(connection));
            if (!body.optBoolean("success", false)) return;
            JSONObject data = body.optJSONObject("data");
            if (data == null) return;
            JSONObject call = data.optJSONObject("call");
            if (call != null) {
                ctx.getSharedPreferences(CallConfig.PREFS, Context.MODE_PRIVATE).edit()
                        .putString(CallConfig.KEY, call.toString()).apply();
            }
            JSONObject wake = data.optJSONObject("wake");
            String id = wake == null ? "" : wake.optString("id", "");
            if (id.length() > 0) NotifyCenter.postWake(ctx, id);
        } finally {
            connection.disconnect();
        }
    }
}
