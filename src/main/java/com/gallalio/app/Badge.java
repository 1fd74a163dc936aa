/*
 * Shows an unread-message count both as a silent, low-priority notification carrying the number
 * and through several vendor launcher badge mechanisms. set clamps the count to 0..999 and skips
 * values equal to the last applied one. Otherwise it hands the work to DelayedTask on a new
 * thread. apply records the applied total in last. setReminderBadge clamps to 0..99, touches only
 * launcher badges and resets last so the next set call is not skipped.
 */
package com.gallalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public final class Badge {
    private Badge() {}
    public static void setReminderBadge(Context ctx, int n) {
        // For example, 150 becomes 99 and -3 becomes 0.
        try { int c = Math.max(0, Math.min(99, n));
              romBadge(ctx.getApplicationContext(), c);
              last = -1; } catch (Throwable ignore) {}
    }
    private static final String CH = "ax_unread";
    private static final int NID = 3320;
    private static final int REQ = 3321;
    /**
     * Volatile because apply writes it on a worker thread while set reads it on the caller's
     * thread; -1 means nothing is known to be applied.
     */
    private static volatile int last = -1;

    public static void showBadge(Context ctx, int total) { apply(ctx, total); }

    public static void set(Context ctx, int total) {
        // For example, 1200 becomes 999. Because last changes only inside apply, a repeated value
        // that arrives before the worker has run still starts another thread.
        int clamped = Math.max(0, Math.min(total, 999));
        if (clamped == last) return;
        Context app = ctx.getApplicationContext();
        new Thread(new DelayedTask(app, clamped, 0), "aixiao-badge").start();
    }

    private static void apply(Context ctx, int total) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        last = total;
        // A zero or negative count removes the notification and zeroes the launcher badges instead
        // of posting.
        if (total <= 0) {
            try { nm.cancel(NID); } catch (Throwable ignore) {}
            romBadge(ctx, 0);
            return;
        }
        ensureChannel(ctx, nm);
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("ax_open", "messages");
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, REQ, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Android 8 and later need a channel-bound builder from ChannelHelper; older versions use
        // the plain builder.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ChannelHelper.createUnreadBuilder(ctx) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify).setContentTitle("爱笑")
                .setContentText(total + " 条未读消息，点开查看").setNumber(total)
                .setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(pi)
                .setPriority(Notification.PRIORITY_LOW).setVisibility(Notification.VISIBILITY_PUBLIC);
        try {
            b.setSound(null);
        } catch (Throwable ignore) {}
        ChannelHelper.enableBadgeIcon(b);
        try { nm.notify(NID, b.build()); } catch (Throwable ignore) {}
        romBadge(ctx, total);
    }

    private static void ensureChannel(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel c = ChannelHelper.createUnreadChannel();
        ChannelHelper.setUnreadBadgeDescription(c);
        ChannelHelper.silenceChannel(c);
        ChannelHelper.disableVibration(c);
        ChannelHelper.enableBadge(c);
        nm.createNotificationChannel(c);
    }

    // Vendor launcher badge APIs; each attempt is best effort.
    private static void romBadge(Context ctx, int total) {
        String pkg = ctx.getPackageName();
        String cls = MainActivity.class.getName();
        // Each launcher mechanism has its own try, so a failure in one still lets the rest run.
        try {
            Intent i = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            i.putExtra("packageName", pkg);
            i.putExtra("className", cls);
            i.putExtra("notificationNum", total);
            ctx.sendBroadcast(i);
        } catch (Throwable ignore) {}
        try {
            Bundle b = new Bundle();
            b.putString("package", pkg);
            b.putString("class", cls);
            b.putInt("badgenumber", total);
            ctx.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, b);
        } catch (Throwable ignore) {}
        try {
            Bundle b = new Bundle();
            b.putString("package", pkg);
            b.putString("class", cls);
            b.putInt("badgecount", total);
            ctx.getContentResolver().call(Uri.parse("content://com.sec.badge/apps?notify=true"), "add", null, b);
        } catch (Throwable ignore) {}
        try {
            Bundle b = new Bundle();
            b.putInt("app_badge_count", total);
            ctx.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, b);
        } catch (Throwable ignore) {}
    }
}
