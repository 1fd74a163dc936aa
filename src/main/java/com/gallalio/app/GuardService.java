/*
 * Foreground service that keeps the app reachable in the background: every 30 s it sends the
 * heartbeat, polls once for a call, checks the idle reminder and asks for a wake request. start
 * also arms an inexact 15-minute alarm for GuardAlarmReceiver as a fallback when the service is
 * killed.
 */
package com.gallalio.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/** 守护前台服务。 */
public class GuardService extends Service {
    private static final String TAG = "LumoGuard";
    static final int NOTIFY_ID = 3310;
    private static final int REQ_ALARM = 3311;
    private static final long LOOP_MS = 30000L;

    /** 服务存活标记，onDestroy 清掉后循环结束。 */
    private volatile boolean alive;
    private Thread loop;
    private ScreenStateReceiver screenReceiver;

    public static void start(Context context) {
        Context ctx = context.getApplicationContext();
        Intent i = new Intent(ctx, GuardService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ChannelHelper.startGuardService(ctx, i); else ctx.startService(i);
        // 服务被杀时靠闹钟补救
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_ALARM, new Intent(ctx, GuardAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }

    @SuppressWarnings("deprecation")
    @Override public void onCreate() {
        super.onCreate();
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ChannelHelper.createGuardChannel();
            ChannelHelper.setContactDescription(ch);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
            b = ChannelHelper.createGuardBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_notify)
         .setContentTitle("爱笑守护中")
         .setContentText("家人来电时能及时响铃")
         .setOngoing(true)
         .setShowWhen(false);
        startForeground(NOTIFY_ID, b.build());
        screenReceiver = new ScreenStateReceiver(this);
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, f);
        alive = true;
        loop = new Thread(new GuardRunnable(this, 0), "aixiao-guard");
        loop.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        alive = false;
        if (loop != null) loop.interrupt();
        try { unregisterReceiver(screenReceiver); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /** 服务存活期间每 30 秒：心跳、查来电、久未打开提醒、查唤醒。 */
    static void runLoop(GuardService s) {
        Context ctx = s.getApplicationContext();
        while (s.alive) {
            try { RingController.syncHeartbeat(ctx); } catch (Throwable t) { Log.w(TAG, "守护心跳失败：" + t); }
            try { AxCallPoll.pollOnceSync(ctx); } catch (Throwable t) { Log.w(TAG, "守护查来电失败：" + t); }
            try { RemindAgent.startNow(ctx); } catch (Throwable t) { Log.w(TAG, "提醒检查失败：" + t); }
            try {
                if (!RemoteConfig.running) {
                    RemoteConfig.running = true;
                    new Thread(new BackgroundTaskRunnable(ctx, 1), "aixiao-wake").start();
                }
            } catch (Throwable t) { Log.w(TAG, "查唤醒启动失败：" + t); }
            try { Thread.sleep(LOOP_MS); } catch (InterruptedException e) { return; }
        }
    }
}
