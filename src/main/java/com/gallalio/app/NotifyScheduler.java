/*
 * Schedules the 15-minute periodic job that runs GuardJobService, and polls the server once for
 * pending family-care messages: each new one is posted through NotifyCenter, and notifications no
 * longer pending are withdrawn.
 */
package com.gallalio.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 留言通知的定时作业与即时轮询。 */
public final class NotifyScheduler {
    static final int JOB_ID = 3330;
    private static final String TAG = "LumoNotify";
    private NotifyScheduler() {}

    public static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, GuardJobService.class))
                .setPeriodic(15L * 60 * 1000).build());
    }

    public static void cancel(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) js.cancel(JOB_ID);
    }

    /** 在新线程里拉一次待推送消息。 */
    public static void pollNow(Context context) {
        final Context ctx = context.getApplicationContext();
        new Thread(() -> poll(ctx), "aixiao-notify-poll").start();
    }

    private static void poll(Context ctx) {
        if (!NotifyCenter.enabled(ctx)) return;
        String token = NotifyCenter.token(ctx);
        if (token.length() == 0) return;
        HttpURLConnection connection = null;
        try {
            NotifyCenter.ensureChannels(ctx);
            connection = get("/api/notify/pending", token);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            JSONObject body = new JSONObject(read(connection));
            if (!body.optBoolean("success", false)) return;
            JSONObject data = body.optJSONObject("data");
            JSONArray items = data == null ? null : data.optJSONArray("items");
            if (items == null) return;
            // 新消息弹通知；服务端已不再挂着的旧通知由 syncActive 收起
            Set<String> ids = new LinkedHashSet<String>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject m = items.optJSONObject(i);
                if (m == null) continue;
                String id = m.optString("id", "");
                if (id.length() == 0) continue;
                ids.add(id);
                if (NotifyCenter.markSeenIfNew(ctx, id)) NotifyCenter.post(ctx, m);
            }
            NotifyCenter.syncActive(ctx, ids);
            NotifyCenter.markNotifyPoll(ctx);
        } catch (Throwable e) {
            Log.w(TAG, "通知轮询失败：" + e.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** 带 token 的 GET 请求（BASE + path）。 */
    static HttpURLConnection get(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AxCallPoll.BASE + path).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Client", "android-shell");
        return connection;
    }

    /** 读完响应正文（UTF-8）。 */
    static String read(HttpURLConnection connection) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }
}
