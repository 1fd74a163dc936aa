/*
 * Every method is a static one-line wrapper around a Notification, NotificationChannel,
 * NotificationManager or VibrationEffect call from API 26 or later. The class also holds the
 * channel IDs: each create...Builder method binds a Notification.Builder to the same ID that the
 * matching create...Channel method registers, so the two must change together. The incoming-call
 * ID ending in 3 is used by three methods, and the delete methods remove two other call IDs. The
 * setters only change the NotificationChannel object passed in. Settings such as sound and
 * importance are fixed once the system creates a channel, so the setters must run before the
 * channel is registered.
 */
package com.gallalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.VibrationEffect;

/** 通知通道、通知构建器等 API 26+ 调用的集中封装。 */
public abstract class ChannelHelper {

    public static void enableBadgeIcon(Notification.Builder b) {
        b.setBadgeIconType(Notification.BADGE_ICON_SMALL);
    }

    public static void setUnreadBadgeDescription(NotificationChannel ch) {
        ch.setDescription("有新消息时在通知栏显示条数");
    }

    public static void enableBadge(NotificationChannel ch) {
        ch.setShowBadge(true);
    }
    public static void hideBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static void silenceChannel(NotificationChannel ch) {
        // Passing null for both the sound and the audio attributes leaves the channel with no
        // sound.
        ch.setSound(null, null);
    }

    public static void setContactDescription(NotificationChannel ch) {
        ch.setDescription("保持与家人的联系通畅，家人来电时能及时响铃");
    }
    public static void setLockscreenPublic(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
    public static void setFamilyCallDescription(NotificationChannel ch) {
        ch.setDescription("家人呼叫时的锁屏来电提醒");
    }
    public static void enableBypassDnd(NotificationChannel ch) {
        ch.setBypassDnd(true);
    }
    public static void disableVibration(NotificationChannel ch) {
        ch.enableVibration(false);
    }
    public static void setCallPermissionDescription(NotificationChannel ch) {
        ch.setDescription("来电弹窗权限提醒");
    }

    /** 删除旧版来电通道。 */
    public static void deleteIncomingCallChannelOld2(NotificationManager nm) {
        nm.deleteNotificationChannel("ax_incoming_call2");
    }
    public static void deleteLegacyCallChannel(NotificationManager nm) {
        // Together with the method above, this removes both of the other call IDs and leaves the
        // one ending in 3.
        nm.deleteNotificationChannel("ax_incoming_call");
    }
    public static NotificationChannel getIncomingCallChannel(NotificationManager nm) {
        // Returns null when no channel with this ID has been created yet.
        return nm.getNotificationChannel("ax_incoming_call3");
    }

    public static Notification.Builder createUnreadBuilder(Context context) {
        return new Notification.Builder(context, "ax_unread");
    }
    public static Notification.Builder createGuardBuilder(Context context) {
        return new Notification.Builder(context, "aixiao_guard");
    }
    public static Notification.Builder createCallSetupBuilder(Context context) {
        return new Notification.Builder(context, "ax_call_setup");
    }
    public static Notification.Builder createIncomingCallBuilder(Context context) {
        return new Notification.Builder(context, "ax_incoming_call3");
    }

    public static NotificationChannel createUnreadChannel() {
        // The unread and guard channels use low importance, call setup uses default, and incoming
        // calls use max, the only level here that allows heads-up display.
        return new NotificationChannel("ax_unread", "未读消息", NotificationManager.IMPORTANCE_LOW);
    }
    public static NotificationChannel createGuardChannel() {
        return new NotificationChannel("aixiao_guard", "守护中", NotificationManager.IMPORTANCE_LOW);
    }
    public static NotificationChannel createCallSetupChannel() {
        return new NotificationChannel("ax_call_setup", "来电设置", NotificationManager.IMPORTANCE_DEFAULT);
    }
    public static NotificationChannel createIncomingCallChannel() {
        return new NotificationChannel("ax_incoming_call3", "家人来电", NotificationManager.IMPORTANCE_MAX);
    }

    public static void startGuardService(Context context, Intent intent) {
        // The system requires a service started this way to call startForeground soon after, or it
        // stops the service with an error.
        context.startForegroundService(intent);
    }

    public static VibrationEffect createVibrationWaveform(long[] pattern) {
        // A repeat index of 0 loops the whole pattern from its first element until the vibration
        // is cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void noOp() {}

    /*
     * Wraps NotificationChannel and Notification.Builder constructors and setters in static one-line
     * methods, each taking the object or context it acts on. The remind channel factory and the remind
     * builder use the same fixed channel id, so notifications built by createRemindBuilder go to the
     * channel createRemindChannel makes once that channel is registered. The wake builder uses a
     * separate id that has no matching channel factory in this class.
     */
    public static Notification.Builder createWakeBuilder(Context parent) { return new Notification.Builder(parent, "aixiao_wake"); }
    public static Notification.Builder createBuilder(Context ctx, String channelId) { return new Notification.Builder(ctx, channelId); }
    public static NotificationChannel createRemindChannel() { return new NotificationChannel("aixiao_remind", "到点提醒", NotificationManager.IMPORTANCE_HIGH); }
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) { return new NotificationChannel(id, name, importance); }
    public static void enableVibration(NotificationChannel channel) { channel.enableVibration(true); }
    public static Notification.Builder createRemindBuilder(Context context) { return new Notification.Builder(context, "aixiao_remind"); }
    public static void enableLights(NotificationChannel channel) { channel.enableLights(true); }
    /**
     * The colour is ARGB: full alpha and full red with no green or blue, so the light is opaque
     * red.
     */
    public static void setRedLight(NotificationChannel channel) { channel.setLightColor(Color.RED); }
    public static void disableBypassDnd(NotificationChannel channel) { channel.setBypassDnd(false); }
    public static void setRemindDescription(NotificationChannel channel) { channel.setDescription("好一阵没打开爱笑时，在 4 / 6 / 8 小时各提醒一次"); }
}
