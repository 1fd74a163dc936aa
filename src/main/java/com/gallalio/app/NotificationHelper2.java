/*
 * Wraps NotificationChannel and Notification.Builder constructors and setters in static one-line
 * methods, each taking the object or context it acts on. The remind channel factory and the remind
 * builder use the same fixed channel id, so notifications built by createRemindBuilder go to the
 * channel createRemindChannel makes once that channel is registered. The wake builder uses a
 * separate id that has no matching channel factory in this class.
 */
package com.gallalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** 通知渠道与 Notification.Builder 的辅助方法。 */
public abstract class NotificationHelper2 {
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
    public static void setRedLight(NotificationChannel channel) { channel.setLightColor(0xFFFF0000); }
    public static void disableBypassDnd(NotificationChannel channel) { channel.setBypassDnd(false); }
    public static void setRemindDescription(NotificationChannel channel) { channel.setDescription("好一阵没打开爱笑时，在 4 / 6 / 8 小时各提醒一次"); }
}
