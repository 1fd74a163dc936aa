/*
 * Keeps the app's notification state and posting logic together. It stores settings, token and
 * timestamps in one private SharedPreferences file, and de-duplicates incoming message ids. It
 * also creates the channels on Android 8.0 and later, and posts or cancels notifications. post
 * turns a JSON message into a notification on the channel chosen by its level. notifIdOf maps each
 * string id to a non-negative int that serves as both the notification id and the PendingIntent
 * request code, so cancel, syncActive and cancelAll remove exactly what post created. postWake
 * calls ensureChannels itself, while post relies on the channels already existing.
 */
package com.gallalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

final class NotifyCenter {

    private NotifyCenter() {}

    // ── 通知渠道，按 level 映射：
    //   emergency → 紧急求助（HIGH + alarm + ongoing）
    //   watch     → 安全关注（DEFAULT）
    //   其它      → 其他提醒（LOW）
    static final String CH_URGENT   = "aixiao_urgent";
    static final String CH_WATCH    = "aixiao_watch";
    static final String CH_NORMAL   = "aixiao_normal";
    /** 家人查看位置的安静提醒专用渠道 */
    static final String CH_WAKE     = "aixiao_wake";

    static final String PREFS      = "aixiao_notify";
    static final String K_TOKEN    = "token";
    static final String K_LAST_POLL = "last_poll_at";
    static final String K_ENABLED  = "notify_enabled";
    /** 已见过的通知 id 表（逗号分隔），用于去重。 */
    static final String K_SEEN     = "seen_ids";
    /** 当前显示的通知 id 集合（逗号分隔）。 */
    static final String K_ACTIVE   = "active_ids";

    /** 最近一次通知轮询时刻 */
    static final String K_POLL_AT  = "notify_poll_at";
    /** 最近一次在线标记时刻 */
    static final String K_PRESENCE_AT = "presence_at";

    /**
     * Uses the application context, so the preferences are not tied to the caller's lifetime;
     * every getter and setter here goes through this file.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 通知总开关（缺省开）。 */
    public static boolean enabled(Context ctx) {
        // Returns true when the key has never been written.
        return prefs(ctx).getBoolean(K_ENABLED, true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(K_ENABLED, on).apply();
    }

    public static String token(Context ctx) {
        return prefs(ctx).getString(K_TOKEN, "");
    }

    /** 保存 token：去掉首尾空白与一层包裹的引号，字面量 "null" 存为空串。 */
    public static void saveToken(Context ctx, String token) {
        // Examples: "  \"abc\" " becomes abc, "\"null\"" is stripped to null and stored as "", and
        // a lone quote character is kept because its length is 1.
        String v = token == null ? "" : token.trim();
        if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
            v = v.substring(1, v.length() - 1);
        }
        if ("null".equals(v)) v = "";
        prefs(ctx).edit().putString(K_TOKEN, v).apply();
    }

    /** 记录最近一次通知轮询时刻。 */
    public static void markNotifyPoll(Context ctx) {
        // apply() writes asynchronously; a failure is ignored, and the reader then returns 0.
        try { prefs(ctx).edit().putLong(K_POLL_AT, System.currentTimeMillis()).apply(); }
        catch (Throwable ignored) {}
    }

    public static long notifyPollAt(Context ctx) {
        try { return prefs(ctx).getLong(K_POLL_AT, 0L); } catch (Throwable e) { return 0L; }
    }

    /** on 为 true 时记录当前时刻为在线标记。 */
    public static void markPresence(Context ctx, boolean on) {
        // Passing false leaves the previous timestamp untouched.
        if (!on) return;
        try { prefs(ctx).edit().putLong(K_PRESENCE_AT, System.currentTimeMillis()).apply(); }
        catch (Throwable ignored) {}
    }

    public static long presenceAt(Context ctx) {
        try { return prefs(ctx).getLong(K_PRESENCE_AT, 0L); } catch (Throwable e) { return 0L; }
    }

    /**
     * 去重：把 id 标记为"本机已经见过"。
     *  - 未见过 → 记入表（上限 80 条）并返回 true（调用方应弹通知）
     *  - 已见过 → 返回 false
     */
    public static boolean markSeenIfNew(Context ctx, String id) {
        // A null or empty id returns false, so the caller posts nothing.
        if (id == null || id.length() == 0) return false;
        SharedPreferences sp = prefs(ctx);
        String raw = sp.getString(K_SEEN, "");
        ArrayList<String> ids = new ArrayList<String>();
        if (raw.length() > 0) {
            // Entries are trimmed, and blank ones from stray commas are dropped.
            for (String s : raw.split(",")) {
                if (s.trim().length() > 0) ids.add(s.trim());
            }
        }
        if (ids.contains(id)) return false;
        // After appending, the oldest entries are removed from the front; with 80 stored, adding
        // an 81st drops the first.
        ids.add(id);
        while (ids.size() > 80) ids.remove(0);
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < ids.size(); idx++) {
            if (idx > 0) sb.append(',');
            sb.append(ids.get(idx));
        }
        sp.edit().putString(K_SEEN, sb.toString()).apply();
        return true;
    }

    /**
     * 按 level 选通知渠道：emergency → CH_URGENT，watch → CH_WATCH，其它 → CH_NORMAL。
     */
    public static String channelOf(String level) {
        // A null or unknown level maps to CH_NORMAL.
        if ("emergency".equals(level)) return CH_URGENT;
        if ("watch".equals(level))     return CH_WATCH;
        return CH_NORMAL;
    }

    // ── 渠道创建 ──

    private static void create(NotificationManager nm, String id, String name, String desc, int importance) {
        // High-importance channels also get vibration and lights; the pattern waits 0 ms, vibrates
        // 400 ms, pauses 200 ms and vibrates 400 ms.
        NotificationChannel c = ChannelHelper.createChannel(id, name, importance);
        c.setDescription(desc);
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            ChannelHelper.enableVibration(c);
            ChannelHelper.enableLights(c);
            ChannelHelper.setRedLight(c);
            c.setVibrationPattern(new long[]{0, 400, 200, 400});
            ChannelHelper.disableBypassDnd(c);
        }
        // Badges appear only for DEFAULT or higher, so the LOW channel and the wake channel show
        // none.
        c.setShowBadge(!CH_WAKE.equals(id) && importance >= NotificationManager.IMPORTANCE_DEFAULT);
        if (CH_WAKE.equals(id)) {
            ChannelHelper.disableVibration(c);
            ChannelHelper.silenceChannel(c);
        }
        // Re-creating an existing channel id is allowed by the platform, so ensureChannels can run
        // repeatedly; settings the user has changed are not overwritten.
        nm.createNotificationChannel(c);
    }

    /** 创建全部通知渠道（Android 8.0 及以上）。 */
    @SuppressWarnings("deprecation")
    public static void ensureChannels(Context ctx) {
        // Channels do not exist before Android 8.0, where post sets priority on the builder
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        create(nm, CH_URGENT, "紧急求助提醒", "长辈触发 SOS 或可能摔倒时立即提醒", NotificationManager.IMPORTANCE_HIGH);
        create(nm, CH_WATCH,  "安全关注提醒", "长辈长时间未使用手机、夜间外出未归",   NotificationManager.IMPORTANCE_DEFAULT);
        create(nm, CH_NORMAL, "其他提醒", "订单与服务相关的常规提醒", NotificationManager.IMPORTANCE_LOW);
        create(nm, CH_WAKE,   "家人查看位置", "家人想知道您在哪时，告知一次并自动更新位置", NotificationManager.IMPORTANCE_DEFAULT);
        // A failure in the RemindAgent channel does not undo the four created above.
        try { RemindAgent.ensureChannel(ctx); } catch (Throwable ignored) {}
    }

    // ── 消息落地 ──

    public static int notifIdOf(String id) {
        // The mask clears the sign bit, so hashCode -5 becomes 2147483643; null maps to 0, as does
        // "" because its hash is 0.
        return id == null ? 0 : id.hashCode() & 0x7fffffff;
    }

    @SuppressWarnings("deprecation")
    public static void post(Context ctx, JSONObject m) {
        // Missing fields fall back: no level posts on CH_NORMAL, and a missing id gives
        // notification id 0.
        String level = m.optString("level", "normal");
        String id    = m.optString("id", "");
        String title = m.optString("title", "爱笑提醒");
        String body  = m.optString("body", "");
        String kind  = m.optString("kind", "anomaly");
        int waitedMin = m.optInt("waitedMin", 0);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 点开进入 MainActivity，并带上 id / kind / level
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("ax_notify_id",    id);
        open.putExtra("ax_notify_kind",  kind);
        open.putExtra("ax_notify_level", level);
        // Using notifIdOf(id) as the request code gives each id its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
        PendingIntent pi = PendingIntent.getActivity(
                ctx, notifIdOf(id), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = ChannelHelper.createBuilder(ctx, channelOf(level));
        } else {
            b = new Notification.Builder(ctx);
            // Before Android 8.0 there are no channels, so urgency is set through priority, and
            // for emergencies through DEFAULT_ALL below.
            b.setPriority("emergency".equals(level)
                    ? Notification.PRIORITY_MAX
                    : Notification.PRIORITY_DEFAULT);
        }
        b.setSmallIcon(R.drawable.ic_notify)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true)
         .setShowWhen(true)
         .setContentIntent(pi);
        if ("emergency".equals(level)) {
            b.setOngoing(true);
            b.setCategory(Notification.CATEGORY_ALARM);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            b.setCategory(Notification.CATEGORY_REMINDER);
        }
        // The subtext appears only from 5 minutes on: 4 shows nothing, 12 shows "已等待 12 分钟".
        if (waitedMin >= 5) {
            b.setSubText("已等待 " + waitedMin + " 分钟");
        }
        try {
            // Posting the same id again replaces the existing notification rather than adding a
            // second one.
            nm.notify(notifIdOf(id), b.build());
        } catch (Throwable ignored) { /* 通知被拦 —— 不影响其它消息 */ }
    }

    /** 家人查看位置时发出的安静提醒。 */
    public static void postWake(Context ctx, String callId) {
        Context app = ctx.getApplicationContext();
        // A null or empty callId becomes "unknown"; the "wake_" prefix keeps its notification id
        // apart from a post() message with the same string, and cancelWake derives it the same
        // way.
        String id = callId == null || callId.length() == 0 ? "unknown" : callId;
        int nid = notifIdOf("wake_" + id);
        try {
            ensureChannels(app);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent open = new Intent(app, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("ax_wake_id", id);
            PendingIntent pi = PendingIntent.getActivity(
                    app, nid, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = ChannelHelper.createWakeBuilder(app);
            } else {
                b = new Notification.Builder(app);
                b.setPriority(Notification.PRIORITY_DEFAULT);
            }
            String body = "爱笑已帮您更新了一次位置，点开可查看详情。不会打扰您，也不用您操作。";
            b.setSmallIcon(R.drawable.ic_notify)
             .setContentTitle("家人想看看您在哪")
             .setContentText("爱笑已帮您更新了一次位置，点开可查看详情。")
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setAutoCancel(true)
             .setShowWhen(true)
             .setCategory(Notification.CATEGORY_REMINDER)
             .setVisibility(Notification.VISIBILITY_PRIVATE)
             .setContentIntent(pi);
            nm.notify(nid, b.build());
        } catch (Throwable ignored) {
            // 发送失败时静默忽略
        }
    }

    /** 按 id 取消一条通知。 */
    public static void cancel(Context ctx, String id) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same hash as post, so it removes the notification posted under that id
            // string.
            if (nm != null) nm.cancel(notifIdOf(id));
        } catch (Throwable ignored) {}
    }

    /** 把当前显示的 id 集合持久化，并取消不在集合内的旧通知。 */
    public static void syncActive(Context ctx, Set<String> ids) {
        // Ids from the previous set that are missing from the new one are cancelled, then the
        // stored set is replaced; with "a,b" stored and {b,c} passed, a is cancelled and "b,c" is
        // saved in the Set's iteration order.
        SharedPreferences sp = prefs(ctx);
        String prev = sp.getString(K_ACTIVE, "");
        if (prev.length() > 0) {
            for (String old : prev.split(",")) {
                String oid = old == null ? "" : old.trim();
                if (oid.length() == 0) continue;
                if (!ids.contains(oid)) cancel(ctx, oid);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        sp.edit().putString(K_ACTIVE, sb.toString()).apply();
    }

    /** 取消所有记录在案的通知并清空记录。 */
    public static void cancelAll(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            String prev = sp.getString(K_ACTIVE, "");
            if (prev.length() > 0) {
                for (String id : prev.split(",")) {
                    String oid = id == null ? "" : id.trim();
                    if (oid.length() > 0) cancel(ctx, oid);
                }
            }
            // The key is removed rather than set to "", so later reads get the "" default.
            sp.edit().remove(K_ACTIVE).apply();
        } catch (Throwable ignored) {}
    }

    /** 取消某 id 对应的家人查看位置提醒。 */
    public static void cancelWake(Context ctx, String callId) {
        if (callId == null || callId.length() == 0) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notifIdOf("wake_" + callId));
        } catch (Throwable ignored) {}
    }

    /**
     * Reflects only the app-level switch from areNotificationsEnabled; a single blocked channel is
     * not checked here.
     */
    public static boolean canPostNotifications(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
