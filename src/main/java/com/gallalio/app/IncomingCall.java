/*
 * Decides how to announce an incoming call. It either posts an ongoing call notification with
 * full-screen, answer and reject intents, or launches IncomingCallActivity directly, and may start
 * a daemon RingFallbackTask thread. The volatile statics showing and lastPostedId are set by post
 * and cleared by cancel, so a repeated post for the same callId is dropped until cancel runs. The
 * permission and screen checks below feed that choice, and they also feed the short diagnostic log
 * that diag keeps in SharedPreferences.
 */
package com.gallalio.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;


/**
 * 来电通知：发来电通知或直接拉起来电页，并记录诊断日志。
 */
public final class IncomingCall {

    static final String KEY_ID = "ax_incoming";
    static final String CHANNEL = "ax_incoming_call3";
    static final String CHANNEL_OLD = "ax_incoming_call";
    static final String CHANNEL_OLD2 = "ax_incoming_call2";

    /**
     * Keys for the full-screen Intent built in post. EXTRA_TYPE always carries either "video" or
     * "voice" there, because post normalises the type through isVideo.
     */
    static final String EXTRA_CALLER = "caller";
    static final String EXTRA_RELATION = "relation";
    static final String EXTRA_TYPE = "type";      // "video" / "voice"
    static final String EXTRA_CALL_ID = "callId";
    /** 来电页自行响铃标记。 */
    static final String EXTRA_SELF_RING = "ax_self_ring";

    /**
     * Distinct request codes keep the full-screen, answer and reject PendingIntents from
     * overwriting one another. 3304 is kept apart for the permission prompt.
     */
    private static final int REQ_FULL = 3301;
    private static final int REQ_ANSWER = 3302;
    private static final int REQ_REJECT = 3303;

    /** 当前是否已有一条来电挂着（用于去重）。 */
    private static volatile boolean showing;
    /** 上一条发出的来电 callId。 */
    private static volatile String lastPostedId = "";

    private IncomingCall() {}

    /** 当前是否有来电挂着。 */
    public static boolean isShowing() { return showing; }

    /** 撤销来电通知，并把状态清掉。 */
    public static void cancel(Context ctx) { cancel(ctx, ""); }

    /**
     * 撤销来电通知 + 停铃 + 关来电页。reason 仅用于诊断日志。
     */
    public static void cancel(Context ctx, String reason) {
        // Captured before clearing, so the log line is written only when a call was actually up,
        // and repeated cancels stay silent.
        boolean wasShowing = showing;
        showing = false;
        // Clearing lastPostedId lets the same callId be posted again after a cancel.
        lastPostedId = "";
        // Each teardown step has its own try, so a failure in one step does not skip the steps
        // after it.
        try { RingController.stopRinging(); } catch (Throwable ignored) {}
        try {
            NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // 3300 is the id that post uses for nm.notify.
            if (nm != null) nm.cancel(3300);
        } catch (Throwable ignored) {}
        try { IncomingCallActivity.finishIfShowing(); } catch (Throwable ignored) {}
        if (wasShowing) {
            diag(ctx, "撤销来电通知" + (reason != null && reason.length() > 0 ? "（" + reason + "）" : ""));
        }
    }

    /** 发来电通知（不强制走直接弹页以外的通知路径）。 */
    public static void post(Context context, String callId, String callerName,
                            String relation, String type) {
        post(context, callId, callerName, relation, type, false);
    }

    /**
     * The main entry point. A null or empty callId makes it return without touching state.
     * forceSelfRing sends the call down the notification branch even when the page could be shown
     * directly.
     */
    public static void post(Context context, String callId, String callerName,
                            String relation, String type, boolean forceSelfRing) {
        Context app = context.getApplicationContext();
        // The channel is created before anything else, so the later needSelfRing checks inspect
        // the current channel.
        ensureChannel(app);

        NotificationManager nm = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        String who = (callerName == null || callerName.length() == 0) ? "家人" : callerName;
        String rel = (relation == null) ? "" : relation;
        // This return comes after ensureChannel has run, so a missing callId still creates the
        // channel but posts nothing.
        if (callId == null || callId.length() == 0) return;
        // 同一通已在上屏，跳过重发。
        if (callId.equals(lastPostedId) && showing) {
            diag(app, "同一通 " + callId + " 已在上屏，跳过重发");
            return;
        }

        // Example: relation "R" and caller "N" give "R · N 来电". An empty relation gives just "N
        // 来电".
        String title = (rel.length() > 0 ? rel + " · " : "") + who + " 来电";
        String text = isVideo(type) ? "邀请您视频通话" : "正在呼叫您，点开接听";
        // Anything that is not video, including a null type, becomes "voice".
        String t = isVideo(type) ? "video" : "voice";

        // 来电页 Intent。
        Intent full = new Intent(app, IncomingCallActivity.class);
        full.putExtra(EXTRA_CALL_ID, callId);
        full.putExtra(EXTRA_CALLER, who);
        full.putExtra(EXTRA_RELATION, rel);
        full.putExtra(EXTRA_TYPE, t);
        // 渠道不响，或配置 zt=1 时，由来电页自行响铃。
        boolean selfRing = needSelfRing(app);
        if (!selfRing) {
            try {
                selfRing = CallConfig.read(app).optInt("zt", 0) == 1;
            } catch (Throwable ignored) {}
        }
        full.putExtra(EXTRA_SELF_RING, selfRing);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // The app counts as foreground only when MainActivity is both visible and focused.
        boolean foreground = MainActivity.visible && MainActivity.focused;
        boolean locked = isScreenLocked(app);
        // 能直接弹页：App 在前台，或有悬浮窗权限且未锁屏。
        boolean canExpand = (foreground || canOverlay(app)) && (foreground || !locked);
        // The notification branch, which always ends in a return before the direct-page code
        // below.
        if (!canExpand || forceSelfRing) {
            // 发来电通知。
            PendingIntent pi = PendingIntent.getActivity(app, REQ_FULL,
                    full, piFlags());

            // Answering opens MainActivity with the callId in ax_incoming_accept. CLEAR_TOP plus
            // SINGLE_TOP reuse an existing MainActivity instance instead of stacking a new one.
            PendingIntent piAnswer = PendingIntent.getActivity(app, REQ_ANSWER,
                    new Intent(app, MainActivity.class)
                            .putExtra("ax_incoming_accept", callId)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    piFlags());
            // Rejecting is a broadcast to IncomingCallReceiver that carries this action and the
            // callId.
            Intent rejectIntent = new Intent(app, IncomingCallReceiver.class);
            rejectIntent.setAction("com.gallalio.app.INCOMING_REJECT");
            rejectIntent.putExtra("callId", callId);
            PendingIntent piReject = PendingIntent.getBroadcast(app, REQ_REJECT,
                    rejectIntent, piFlags());

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? ChannelHelper.createIncomingCallBuilder(app)
                    : new Notification.Builder(app);
            b.setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(pi)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setColor(Color.parseColor("#FF9221"));
            // The content tap and the full-screen launch share pi, so both open the same
            // incoming-call page with the same extras.
            b.setFullScreenIntent(pi, true);
            // CallStyle needs API 31. If building the Person or the style throws, two plain
            // actions with the same intents are added instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    PersonHelper.init();
                    b.setStyle(Notification.CallStyle.forIncomingCall(
                            PersonHelper.newBuilder()
                                    .setName(who)
                                    .setIcon(Icon.createWithResource(app, R.drawable.ic_notify))
                                    .build(),
                            piReject, piAnswer));
                } catch (Throwable e) {
                    b.addAction(new Notification.Action.Builder(
                            Icon.createWithResource(app, R.drawable.ic_notify), "拒绝", piReject).build());
                    b.addAction(new Notification.Action.Builder(
                            Icon.createWithResource(app, R.drawable.ic_notify), "接听", piAnswer).build());
                }
            } else {
                // Before API 31 the resource-id overload of addAction is used, with platform
                // icons.
                b.addAction(android.R.drawable.ic_menu_delete, "拒绝", piReject);
                b.addAction(android.R.drawable.ic_menu_call, "接听", piAnswer);
            }
            Notification n = b.build();
            // FLAG_INSISTENT：通知声持续到通知被清除。
            n.flags |= Notification.FLAG_INSISTENT;
            // posted turns true only when notifications are enabled and notify did not throw.
            boolean posted = false;
            if (notifyAllowed(app)) {
                try { nm.notify(3300, n); posted = true; } catch (Throwable ignored) {}
            }
            // State is set whether or not the notification went out, so dedup also covers a call
            // that only opened the page.
            showing = true;
            lastPostedId = callId;
            // 通知没发出，或不是“锁屏且能全屏”时，直接拉起来电页。
            boolean background;
            // With no notification there is no channel sound, so the page is told to ring itself
            // whatever selfRing was.
            if (!posted) {
                full.putExtra(EXTRA_SELF_RING, true);
                startForegroundFallback(app, full);
                background = true;
            } else if (locked && canUseFullScreen(app)) {
                background = false;
            } else {
                // Unlocked, or locked without full-screen permission: the page is started directly
                // as well, so both the notification and the page appear.
                startForegroundFallback(app, full);
                background = true;
            }
            // 诊断：记下了通知发没发成功、权限、覆屏状态
            diag(app, "来电 " + who
                    + " post=" + (posted ? 1 : 0)
                    + (needSelfRing(app) ? " 渠道不响→页面自播" : "")
                    + " perm=" + (notifyAllowed(app) ? 1 : 0)
                    + " fsi=" + (canUseFullScreen(app) ? 1 : 0)
                    + " ov=" + (canOverlay(app) ? 1 : 0)
                    + " lock=" + (locked ? 1 : 0)
                    + " bg=" + (background ? 1 : 0)
                    + " on=" + (foreground ? 1 : 0)
                    + " sdk=" + Build.VERSION.SDK_INT);
            // 渠道不响、zt=1 或锁屏时，另起兜底响铃线程。
            try {
                // needSelfRing is evaluated again here. The ring thread starts only if the channel
                // cannot ring, zt == 1, or the screen is locked.
                if (!needSelfRing(app)) {
                    boolean zt = false;
                    try {
                        zt = CallConfig.read(app).optInt("zt", 0) == 1;
                    } catch (Throwable ignored) {}
                    // This return leaves post entirely. The diagnostic line has already been
                    // written by this point.
                    if (!zt && !locked) return;
                }
                Context ctx = app.getApplicationContext();
                Thread fallback = new Thread(
                        new RingFallbackTask(ctx), "aixiao-ring-fallback");
                // A daemon thread does not hold up JVM exit.
                fallback.setDaemon(true);
                fallback.start();
            } catch (Throwable ignored) {}
            // Without this return, the notification branch would fall into the direct-page code
            // below.
            return;
        }
        // 直接弹页，由来电页自行响铃。
        full.putExtra(EXTRA_SELF_RING, true);
        // In the direct path, state is set before the launch, so a second post for this callId is
        // dropped even if startActivity fails.
        showing = true;
        lastPostedId = callId;
        // The direct path always starts the fallback ring thread, whatever needSelfRing says.
        startForegroundFallback(app, full);
        try {
            Context ctx = app.getApplicationContext();
            Thread fallback = new Thread(new RingFallbackTask(ctx), "aixiao-ring-fallback");
            fallback.setDaemon(true);
            fallback.start();
        } catch (Throwable ignored) {}
        diag(app, "来电 " + who + " 直接弹页 selfRing=1"
                + " on=" + (foreground ? 1 : 0)
                + " ov=" + (canOverlay(app) ? 1 : 0)
                + " fsi=" + (canUseFullScreen(app) ? 1 : 0)
                + " perm=" + (notifyAllowed(app) ? 1 : 0)
                + " sdk=" + Build.VERSION.SDK_INT);
    }

    /** 页面调用入口：吞掉所有异常。 */
    public static void postFromPage(Context context, String callId, String callerName,
                                    String relation, String type) {
        // Uses forceSelfRing = false and hides every failure from the page.
        try {
            post(context, callId, callerName, relation, type);
        } catch (Throwable ignored) {}
    }

    private static void startForegroundFallback(Context ctx, Intent intent) {
        // Failures are swallowed, so callers cannot tell whether the page opened. The diagnostic
        // line still reports bg=1.
        try { ctx.startActivity(intent); } catch (Throwable ignored) {}
    }

    private static final String DIAG_LOG = "ax_diag_log";

    /** 追加一条诊断日志，只保留最近几条。 */
    public static void diag(Context ctx, String msg) {
        try {
            // Only the time of day is stored, so entries from different days cannot be told apart.
            String ts = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.CHINA)
                    .format(new java.util.Date());
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences("aixiao_call", Context.MODE_PRIVATE);
            String old = sp.getString(DIAG_LOG, "");
            StringBuilder sb = new StringBuilder();
            if (old.length() > 0) {
                String[] lines = old.split("\n");
                int from = Math.max(0, lines.length - 5);
                for (int i = from; i < lines.length; i++) {
                    if (lines[i].length() > 0) sb.append(lines[i]).append('\n');
                }
            }
            sb.append(ts).append(' ').append(msg);
            // apply writes asynchronously, so a diagText call made right after may not see this
            // entry.
            sp.edit().putString(DIAG_LOG, sb.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** 诊断：读最近几条。 */
    public static String diagText(Context ctx) {
        try {
            // Returns "" when nothing is stored or the read fails.
            return ctx.getApplicationContext()
                    .getSharedPreferences("aixiao_call", Context.MODE_PRIVATE)
                    .getString(DIAG_LOG, "");
        } catch (Throwable ignored) { return ""; }
    }

    /** Android 14+ 无全屏通知权限时，发一次引导去授权的通知。 */
    public static void promptOnceIfBlocked(Context ctx) {
        // Acts only on API 34 and above, and only while full-screen intents are not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || canUseFullScreen(ctx)) return;
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences("aixiao_call",
                Context.MODE_PRIVATE);
        // Either flag stops the prompt, so it is shown at most once.
        if (sp.getBoolean("ax_fsi_prompted", false) || sp.getBoolean("ax_fsi_done", false)) return;
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.noOp();
                NotificationChannel ch = ChannelHelper.createCallSetupChannel();
                ChannelHelper.setCallPermissionDescription(ch);
                nm.createNotificationChannel(ch);
            }
            Intent i = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                    Uri.parse("package:" + app.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code and notification id 3304 keep the prompt separate from the call
            // notification 3300.
            PendingIntent p = PendingIntent.getActivity(app, 3304, i, piFlags());
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.noOp();
                b = ChannelHelper.createCallSetupBuilder(app);
            } else {
                b = new Notification.Builder(app);
            }
            b.setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("让家人的来电自动弹出")
                    .setContentText("点这里允许「全屏通知」，来电时屏幕才会自动亮起")
                    .setAutoCancel(true)
                    .setContentIntent(p);
            nm.notify(3304, b.build());
            // The flag is written only after notify succeeds, so a failed attempt is retried on
            // the next call.
            sp.edit().putBoolean("ax_fsi_prompted", true).apply();
        } catch (Throwable ignored) {}
    }

    public static boolean isVideo(String type) {
        // A null type is not video. The value is trimmed, then matched against "video"
        // case-insensitively or against the Chinese word exactly.
        if (type == null) return false;
        String t = type.trim();
        return "video".equalsIgnoreCase(t) || "视频".equals(t);
    }

    /**
     * 当前来电是否需要本机自铃：通知被关、来电渠道不存在、重要性不够或没有铃声时为 true。
     */
    public static boolean needSelfRing(Context ctx) {
        // Any exception counts as needing self-ring, so uncertainty leads to the page ringing.
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return true;
            if (!nm.areNotificationsEnabled()) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = ChannelHelper.getIncomingCallChannel(nm);
                if (ch == null) return true;
                // Below IMPORTANCE_HIGH, the channel is treated as unable to ring for a call.
                if (ch.getImportance() < NotificationManager.IMPORTANCE_HIGH) return true;
                if (ch.getSound() == null) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    // ---- 渠道与权限检测 ----

    /** 建来电渠道，并删掉旧版渠道。 */
    public static void ensureChannel(Context ctx) {
        // Notification channels do not exist below API 26, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = ChannelHelper.createIncomingCallChannel();
        ChannelHelper.setFamilyCallDescription(ch);
        try {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // The sound is set only if a default ringtone URI exists. Android ignores sound and
            // importance changes when recreating an existing channel, so this matters only on
            // first creation.
            if (sound != null) ch.setSound(sound, ringAttrs());
        } catch (Throwable ignored) {}
        ChannelHelper.enableVibration(ch);
        // The pattern is: start at once, vibrate 800 ms, pause 400 ms, vibrate 800 ms.
        ch.setVibrationPattern(new long[]{0L, 800L, 400L, 800L});
        ChannelHelper.setLockscreenPublic(ch);
        ChannelHelper.enableBypassDnd(ch);
        nm.createNotificationChannel(ch);
        // Each deletion is guarded separately, so the channel created above stays even if a
        // deletion fails.
        try { ChannelHelper.deleteLegacyCallChannel(nm); } catch (Throwable ignored) {}
        try { ChannelHelper.deleteIncomingCallChannelOld2(nm); } catch (Throwable ignored) {}
    }

    public static boolean canOverlay(Context ctx) {
        try {
            // Any failure is reported as no overlay permission.
            return Settings.canDrawOverlays(ctx);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 能否接管屏幕：App 在前台、有悬浮窗权限，或锁屏下可发全屏通知。 */
    public static boolean canTakeOver(Context ctx) {
        try {
            // Matches canExpand in post for the foreground and overlay cases, and also counts the
            // case where the screen is locked and full-screen notification is allowed.
            if (MainActivity.visible && MainActivity.focused) return true;
            if (canOverlay(ctx)) return true;
            if (notifyAllowed(ctx) && canUseFullScreen(ctx) && isScreenLocked(ctx)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Android 14 以下恒可用；查询失败时按可用处理。 */
    public static boolean canUseFullScreen(Context ctx) {
        // Below API 34 there is no full-screen permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        boolean ok = true;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null manager gives false, while an exception leaves ok as true.
            ok = nm != null && nm.canUseFullScreenIntent();
        } catch (Throwable ignored) {}
        return ok;
    }

    /** 锁屏或灭屏；查询失败时按锁屏处理。 */
    public static boolean isScreenLocked(Context ctx) {
        // Starts as locked. A locked keyguard returns true, an interactive screen clears the flag,
        // and a screen that is off stays locked.
        boolean locked = true;
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) return true;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isInteractive()) locked = false;
        } catch (Throwable ignored) {}
        return locked;
    }

    public static boolean notifyAllowed(Context ctx) {
        // Starts false, so a missing manager or a failed query reads as not allowed.
        boolean allowed = false;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.areNotificationsEnabled()) allowed = true;
        } catch (Throwable ignored) {}
        return allowed;
    }

    // ---- 设置页跳转 ----

    public static void openFullScreenSettings(Context ctx) {
        String pkg = ctx.getPackageName();
        try {
            Intent i;
            // On API 34 and above this opens the full-screen intent page, otherwise the app
            // details page. If starting it throws, the app details page is tried once more.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                i = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + pkg));
            } else {
                i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + pkg));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable e) {
            try {
                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    public static void openOverlaySettings(Context ctx) {
        String pkg = ctx.getPackageName();
        try {
            // Same pattern: the overlay permission page first, then app details if that launch
            // throws.
            Intent i = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable e) {
            try {
                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    // ---- 工具 ----

    /** FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE */
    private static int piFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static AudioAttributes ringAttrs() {
        // Used as the channel sound attributes in ensureChannel.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** 自带铃声资源；出错时退回系统默认铃声。 */
    public static Uri ringUri(Context ctx) {
        try {
            // The URI is built from the package name and a fixed resource id, and nothing checks
            // that it exists. The default ringtone is used only if building the URI throws.
            return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.ring);
        } catch (Throwable ignored) {}
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

}
