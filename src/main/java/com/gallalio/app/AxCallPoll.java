/*
 * Polls a server for a pending incoming call every 8 seconds from a main-looper timer and runs
 * each check on a short-lived worker thread, with IN_FLIGHT keeping timer and manual polls from
 * overlapping. A found call goes to IncomingCall.post unless its id matches the last posted or
 * last handled id kept in shared preferences. A confirmed empty answer cancels any shown call,
 * while an answer that cannot be judged leaves it alone. start, pauseGrace and stop drive the
 * loop, and the same class also sends rejections, queries call status and refreshes a badge at
 * most once a minute.
 */
package com.gallalio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class AxCallPoll {


static final String BASE = System.getProperty("ax.base", "https://service.example");

/**
 * Eight seconds pass between ticks, and the first tick comes 1.5 seconds after start.
 */
private static final long INTERVAL_MS = 8000L;
private static final long KEEP_BG_MS  = 10L * 60 * 1000; // 切后台继续轮询上限 10 分钟

/**
 * KEY_HANDLED holds the id passed to markHandled, and KEY_LAST holds the id last posted; a call
 * matching either one is not posted again.
 */
private static final String KEY_HANDLED = "ax_handled_call_id";
private static final String KEY_LAST = "ax_last_call_id";
private static final String TAG = "SampleCall";

private static final Handler H = new Handler(Looper.getMainLooper());

private static boolean running = false;
private static Context appCtx = null;
/**
 * The flag is claimed with compareAndSet by whoever starts a check and cleared in that check's
 * finally block. A slow request therefore makes later ticks and pollOnce calls skip rather than
 * overlap.
 */
private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);
private static long bgStopAt = 0;   // 切后台后到此时刻为止还会继续轮询（保活）

private static volatile long lastPollAt = 0;
private static volatile String lastResult = "";
private static volatile boolean tokenSeen = false;
private static volatile int lastHttpCode = 0;

// 角标刷新节流状态
private static long lastBadgeAt = 0;
/**
 * lastBadgeN starts at -1 so that the first fetched count, even 0, is always passed to Badge.set.
 */
private static int lastBadgeN = -1;


// 定时轮询：后台保活到期则停止，否则在后台线程轮询一次并排下一次
private static final Runnable TICK = new Runnable() {
    @Override
    public void run() {
        if (!running) return;
        // Once the grace deadline set by pauseGrace passes, the loop stops and clears the
        // deadline.
        if (bgStopAt > 0 && System.currentTimeMillis() >= bgStopAt) {
            bgStopAt = 0;
            stop();
            return;
        }
        final Context ctx = appCtx;
        // If a check is still running, this tick starts nothing and only reschedules itself, so
        // the cadence stays fixed.
        if (ctx != null && IN_FLIGHT.compareAndSet(false, true)) {
            new Thread(() -> {
                try { check(ctx); }
                finally { IN_FLIGHT.set(false); }
            }, "sample-call-poll").start();
        }
        H.postDelayed(this, INTERVAL_MS);
    }
};


private AxCallPoll() {}
/**
 * 启动轮询。幂等。
 */
public static void start(Context context) {
    // The context is refreshed and any grace deadline cleared even when the loop is already
    // running, so calling start again cancels a pending background stop.
    appCtx = context.getApplicationContext();
    bgStopAt = 0;
    if (running) return;
    running = true;
    H.removeCallbacks(TICK);
    H.postDelayed(TICK, 1500);
}

/**
 * 切后台：不立刻停，允许继续轮询保活 KEEP_BG_MS，超时后停止。
 */
public static void pauseGrace() {
    if (!running) return;
    // Each call pushes the deadline out again; e.g. a call at time T makes TICK stop at its first
    // tick at or after T + 600000 ms.
    bgStopAt = System.currentTimeMillis() + KEEP_BG_MS;
}

/** 完全停止并清理。 */
public static void stop() {
    running = false;
    H.removeCallbacks(TICK);
}

/**
 * 只做一次即时轮询，不改变节奏、不重启循环。
 */
public static void pollOnce(Context context) {
    final Context app = context.getApplicationContext();
    if (!IN_FLIGHT.compareAndSet(false, true)) return; // 在飞就跳过
    new Thread(() -> {
        try { check(app); }
        finally { IN_FLIGHT.set(false); }
    }, "sample-call-poll").start();
}

/**
 * 同步一次轮询，不改变轮询节奏。已有轮询在飞时直接返回。
 */
public static void pollOnceSync(Context context) {
    final Context app = context.getApplicationContext();
    if (!IN_FLIGHT.compareAndSet(false, true)) return;
    // The check runs on the calling thread, so this call blocks for the network requests, each
    // limited by 6-second connect and read timeouts.
    try { check(app); }
    finally { IN_FLIGHT.set(false); }
}

private static void check(Context context) {
    lastPollAt = System.currentTimeMillis();
    // The badge refresh runs first and swallows its own errors, so it cannot stop the call check.
    refreshBadge(context);
    try {
        String token = NotifyCenter.token(context);
        if (token == null || token.length() == 0) {
            lastResult = "no-token";
            return;
        }
        tokenSeen = true;
        int[] state = {P_UNKNOWN};
        JSONObject call = fetchPending(token, state);
        if (state[0] == P_UNKNOWN) {
            // 判定不了时不动本地来电状态
            lastResult = "unknown";
            IncomingCall.diag(context, "poll=? http=" + lastHttpCode + " 保持不动");
            return;
        }
        lastResult = "empty";
        if (state[0] == P_FOUND) {
            // P_FOUND means fetchPending saw a non-empty id; a call without one counts as none and
            // goes on to the cancel and the KEY_LAST cleanup below.
            String callId = call.optString("id", "");
            SharedPreferences preferences = prefs(context);
            // An id equal to the last posted or last handled one is skipped, so the same call is
            // not posted again on every poll.
            if (callId.equals(preferences.getString(KEY_LAST, ""))) return;
            if (callId.equals(preferences.getString(KEY_HANDLED, ""))) return;
            IncomingCall.post(context, callId, call.optString("callerName", "家人"),
                    call.optString("relation", ""), call.optString("type", "voice"));
            preferences.edit().putString(KEY_LAST, callId).apply();
            lastResult = "found";
            return;
        }
        // This is reached only when the server confirmed there is no pending call; the step after
        // the try then removes KEY_LAST.
        IncomingCall.cancel(context, "服务端确认无来电");
    } catch (Throwable e) {
        // Only the first of consecutive failures goes to the diagnostic log, since lastResult
        // stays "error" until a poll ends differently.
        boolean firstError = !"error".equals(lastResult);
        lastResult = "error";
        Log.w(TAG, "来电轮询失败：" + e.getClass().getSimpleName());
        if (firstError) {
            IncomingCall.diag(context, "轮询异常 " + e.getClass().getSimpleName());
        }
        return;
    }
    try {
        prefs(context).edit().remove(KEY_LAST).apply();
    } catch (Throwable ignored) {}
}

/** 拉取待接来电；state[0] 置为 P_FOUND / P_NONE，无法判定时保持 P_UNKNOWN。 */
private static JSONObject fetchPending(String token, int[] state) throws IOException, JSONException {
    if (state == null) {
        state = new int[]{P_UNKNOWN};
    }
    // Every path that does not parse a usable body leaves the state unknown; e.g. a 500 response,
    // or a body with success false, returns null with P_UNKNOWN.
    state[0] = P_UNKNOWN;
    HttpURLConnection connection = null;
    try {
        URL url = new URL(BASE + "/api/call/pending");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Client", "android-shell");
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            lastHttpCode = responseCode;
            return null;
        }
        lastHttpCode = HttpURLConnection.HTTP_OK;
        String text = read(connection);
        if (text.length() == 0) return null;
        JSONObject body = new JSONObject(text);
        if (!body.optBoolean("success", false)) return null;
        JSONObject data = body.optJSONObject("data");
        if (data == null) return null;
        JSONObject call = data.optJSONObject("call");
        // Only a body with success true and a data object decides the state: a call with a
        // non-empty id counts as found, and anything else counts as none.
        state[0] = call != null && call.optString("id", "").length() != 0 ? P_FOUND : P_NONE;
        return call;
    } finally {
        if (connection != null) connection.disconnect();
    }
}

private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("aixiao_call", Context.MODE_PRIVATE);
}

/**
 * A null or empty id counts as handled, while a failure to read the preferences counts as not
 * handled.
 */
public static boolean isHandled(Context context, String callId) {
    if (callId != null && callId.length() != 0) {
        try {
            return callId.equals(prefs(context).getString(KEY_HANDLED, ""));
        } catch (Throwable e) {
            return false;
        }
    }
    return true;
}

/**
 * Both keys are written, so a handled id is also treated as the last posted one; a null id stores
 * the empty string.
 */
public static void markHandled(Context context, String callId) {
    try {
        prefs(context).edit().putString(KEY_HANDLED, callId == null ? "" : callId)
                .putString(KEY_LAST, callId == null ? "" : callId).apply();
    } catch (Throwable ignored) {}
}

/** 告诉服务端拒接该来电。 */
public static void reject(Context context, String callId) {
    // POST /api/call/answer {callId, accept:false}
    HttpURLConnection connection = null;
    try {
        URL url = new URL(BASE + "/api/call/answer");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + NotifyCenter.token(context));
        connection.setRequestProperty("X-Client", "android-shell");
        // JSONObject.quote escapes the id into a JSON string literal, so quotes or backslashes in
        // it cannot break the body.
        String body = "{\"callId\":" + JSONObject.quote(callId) + ",\"accept\":false}";
        OutputStream output = connection.getOutputStream();
        output.write(body.getBytes(Charset.forName("UTF-8")));
        output.flush();
        connection.getResponseCode(); // 触发请求，忽略结果
    } catch (Throwable e) {
        Log.w(TAG, "拒接回传失败：" + e.getClass().getSimpleName());
    } finally {
        if (connection != null) connection.disconnect();
    }
}

/** 查询某通来电在服务端的状态；判定不了时返回 null。 */
public static String statusOf(Context context, String callId) {
    // Returns null for a missing id or token, a non-200 code, an empty or unsuccessful body, a
    // body without data, or any exception. It returns the empty string when data has no status.
    if (callId == null || callId.length() == 0) return null;
    String status = null;
    HttpURLConnection connection = null;
    try {
        String token = NotifyCenter.token(context);
        if (token == null || token.length() == 0) return status;
        URL url = new URL(BASE + "/api/call/status/" + Uri.encode(callId));
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Client", "android-shell");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        String text = read(connection);
        if (text.length() == 0) return null;
        JSONObject body = new JSONObject(text);
        if (!body.optBoolean("success", false)) return null;
        JSONObject data = body.optJSONObject("data");
        if (data != null) {
            status = data.optString("status", "");
        }
        return status;
    } catch (Throwable e) {
        return null;
    } finally {
        if (connection != null) connection.disconnect();
    }
}


static final int P_NONE = 0, P_FOUND = 1, P_UNKNOWN = -1;

/**
 * Line breaks are dropped when the lines are joined, which JSON parsing tolerates. Any read
 * failure yields the empty string, which callers treat as no answer.
 */
private static String read(HttpURLConnection connection) {
    BufferedReader reader = null;
    try {
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        return builder.toString();
    } catch (Throwable e) {
        return "";
    } finally {
        if (reader != null) {
            try { reader.close(); } catch (Throwable ignored) {}
        }
    }
}

// ============================================================
// 诊断 + 角标
// ============================================================

public static boolean isRunning() { return running; }

public static long getBgStopAt() { return bgStopAt; }
public static void clearBgStop() { bgStopAt = 0; }
public static Context getAppContext() { return appCtx; }
public static Handler getHandler() { return H; }
public static AtomicBoolean getInFlight() { return IN_FLIGHT; }
public static void pollNow(Context context) { check(context); }

public static boolean tokenSeen() { return tokenSeen; }

public static long lastPollAt() { return lastPollAt; }

public static String lastResult() { return lastResult; }

/** 后台保活剩余毫秒数；未在后台保活时为 0。 */
public static long bgLeftMs() {
    // The result is nonzero only while running with a pending grace deadline; e.g. 90 seconds into
    // the grace period it returns about 510000.
    if (running) {
        long stopAt = bgStopAt;
        if (stopAt > 0) {
            return Math.max(0L, stopAt - System.currentTimeMillis());
        }
    }
    return 0L;
}

private static void refreshBadge(Context context) {
    long now = System.currentTimeMillis();
    // Requests are throttled to one per minute. The timestamp is taken before the request, so a
    // failed attempt also waits a full minute.
    if (now - lastBadgeAt < 60000L) return;
    lastBadgeAt = now;
    HttpURLConnection connection = null;
    try {
        String token = NotifyCenter.token(context);
        if (token == null || token.isEmpty()) return;
        URL url = new URL(BASE + "/api/badge");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("X-Auth-Token", token);
        connection.setRequestProperty("Accept", "application/json");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            try { connection.disconnect(); } catch (Throwable ignored) {}
            return;
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        } catch (Throwable ignored) {
            // 读取中断时按已读到的内容继续解析
        }
        try { connection.disconnect(); } catch (Throwable ignored) {}
        JSONObject body = new JSONObject(builder.toString());
        JSONObject data = body.optJSONObject("data");
        // A missing data object or badge field counts as 0, and negative counts are clamped to 0.
        int count = data == null ? 0 : data.optInt("badge", 0);
        if (count < 0) count = 0;
        if (count != lastBadgeN) {
            lastBadgeN = count;
            Badge.set(context, count);
        }
    } catch (Throwable ignored) {
        // 角标只是附带功能，绝不影响轮询
        try { if (connection != null) connection.disconnect(); } catch (Throwable ignored2) {}
    }
}

}
