/*
 * Reminds the user to open the app after a long idle spell: 4, 6 and 8 hours after the last
 * opening (NotifyCenter.presenceAt) one notification each, at most once per step and opening. A
 * new opening starts the steps over; testNow posts a reminder at once and statusJson reports the
 * state to the page.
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

import org.json.JSONException;
import org.json.JSONObject;

/** 久未打开提醒：4 / 6 / 8 小时各一次。 */
public final class RemindAgent {
    /**
     * Name of the private preferences file that holds the last reminded opening time and the step
     * sent for it.
     */
    static final String PREFS = "aixiao_remind";
    /** 已提醒过的那次打开时刻，以及该次打开已发到的档位（小时）。 */
    static final String K_OPENED_AT = "opened_at";
    /**
     * Only counts together with K_OPENED_AT: sentStep returns this value only while the stored
     * opening time equals the current one.
     */
    static final String K_SENT_STEP = "sent_step";
    /**
     * Must stay ascending, because startNow keeps the last step that idle reaches and statusJson
     * takes the first step above the sent one.
     */
    static final int[] STEPS = {4, 6, 8};
    /**
     * Used both as the notification id and as the PendingIntent request code, so a new reminder
     * replaces the one still shown.
     */
    static final int NOTIFY_ID = 3340;
    private static final long HOUR_MS = 3600000L;
    private RemindAgent() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = ChannelHelper.createRemindChannel();
        ChannelHelper.setRemindDescription(ch);
        nm.createNotificationChannel(ch);
    }

    /** 这次打开已发到的档位；换了一次打开则为 0。 */
    private static int sentStep(Context ctx, long openedAt) {
        SharedPreferences sp = prefs(ctx);
        // Example: stored opening 1000 with step 6 gives 6 when the current opening is 1000, but 0
        // when it is 2000, so the steps start over.
        return sp.getLong(K_OPENED_AT, 0L) == openedAt ? sp.getInt(K_SENT_STEP, 0) : 0;
    }

    /** 到点且本次打开还没发过的最高档发一条，并记下。 */
    public static void startNow(Context ctx) {
        long at = NotifyCenter.presenceAt(ctx);
        if (at <= 0) return;
        // Integer division floors the hours. Idle 7.5 h gives 7, so due ends at 6; idle 3.9 h
        // gives 3, below every step, so due stays 0.
        long idle = (System.currentTimeMillis() - at) / HOUR_MS;
        int due = 0;
        for (int s : STEPS) if (idle >= s) due = s;
        // Returns when nothing is due, since 0 never exceeds a stored step, or when that step was
        // already sent. Lower steps passed since the last check are not posted; only the highest
        // is.
        if (due <= sentStep(ctx, at)) return;
        post(ctx, due);
        // Written after posting with apply, so the write is asynchronous. It happens even when
        // post returned early.
        prefs(ctx).edit().putLong(K_OPENED_AT, at).putInt(K_SENT_STEP, due).apply();
    }

    /** 立即发一条 hours 小时档的提醒（测试用，不记档）。 */
    public static void testNow(Context ctx, int hours) {
        post(ctx, hours);
    }

    public static String statusJson(Context ctx) throws JSONException {
        long at = NotifyCenter.presenceAt(ctx);
        // With no recorded opening nothing counts as sent, and the next step is 4.
        int sent = at > 0 ? sentStep(ctx, at) : 0;
        int next = 0;
        // Once 8 is sent, no step is larger, so next stays 0.
        for (int s : STEPS) if (s > sent) { next = s; break; }
        return new JSONObject()
                .put("presenceAt", at)
                .put("idleHours", at > 0 ? (System.currentTimeMillis() - at) / HOUR_MS : 0)
                .put("sentStep", sent)
                .put("nextStep", next)
                .toString();
    }

    @SuppressWarnings("deprecation")
    private static void post(Context ctx, int hours) {
        Context app = ctx.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating the channel is repeated before every post, so a reminder also works when
        // ensureChannel was never called on its own.
        ensureChannel(app);
        Intent open = new Intent(app, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Immutable and updated in place, so a tap opens MainActivity as a new task, or reuses it
        // when it is on top.
        PendingIntent pi = PendingIntent.getActivity(app, NOTIFY_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ChannelHelper.createRemindBuilder(app)
                : new Notification.Builder(app);
        String body = "已经 " + hours + " 小时没打开爱笑，家人可能在找您";
        b.setSmallIcon(R.drawable.ic_notify)
         .setContentTitle("好久没打开爱笑了")
         .setContentText(body)
         .setAutoCancel(true)
         .setShowWhen(true)
         .setCategory(Notification.CATEGORY_REMINDER)
         .setContentIntent(pi);
        // Any failure is swallowed, so startNow still records the step even when nothing was
        // shown.
        try { nm.notify(NOTIFY_ID, b.build()); } catch (Throwable ignored) { /* 通知被拦 */ }
    }
}
