/*
 * Rings in-process for an incoming call: loops the app's ring sound (the default ringtone if that
 * fails) and vibrates until stopRinging or the 60 s auto stop. Also sends the guard heartbeat to
 * the server, at most one unforced beat every 5 minutes.
 */
package com.gallalio.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/** 进程内响铃与守护心跳。 */
public final class RingController {
    /**
     * ringing makes a second startRinging a no-op. beating is set before the beat thread starts,
     * so a second startBeatThread returns at once.
     */
    static volatile boolean ringing, beating;
    private static MediaPlayer player;
    private static Vibrator vibrator;
    /** 本次响铃的 60 秒自动停止线程；停铃时中断它。 */
    private static Thread autoStop;
    /** 上次心跳时刻；非强制心跳 5 分钟内只发一次。 */
    private static volatile long lastBeatAt = 0;
    private static final long BEAT_GAP_MS = 5L * 60 * 1000;
    private RingController() {}

    public static synchronized void startRinging(Context context) {
        if (ringing) return;
        Context ctx = context.getApplicationContext();
        MediaPlayer mp = play(ctx, IncomingCall.ringUri(ctx));
        // When the app's ring sound fails, the default ringtone is tried. If both fail, player
        // stays null and only vibration runs.
        if (mp == null) mp = play(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        player = mp;
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern: start at once, vibrate 800 ms, pause 400 ms, vibrate 800 ms. Repeat index 0
            // in the older call loops it from the start.
            long[] pattern = {0L, 800L, 400L, 800L};
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(ChannelHelper.createVibrationWaveform(pattern));
                else v.vibrate(pattern, 0);
                vibrator = v;
            }
        } catch (Throwable ignored) {}
        // Set even when neither sound nor vibration started, so later starts are ignored until
        // stopRinging.
        ringing = true;
        // 响满 60 秒自动停
        autoStop = new Thread(new AxTaskRunnable(1), "aixiao-ring-stop");
        autoStop.start();
    }

    /** 循环播放；失败时释放并返回 null。 */
    private static MediaPlayer play(Context ctx, Uri uri) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(IncomingCall.ringAttrs());
            mp.setDataSource(ctx, uri);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            return mp;
        } catch (Throwable e) {
            // Frees a player that failed part way through setup, so a failed attempt holds no
            // resources.
            if (mp != null) try { mp.release(); } catch (Throwable ignored) {}
            return null;
        }
    }

    public static synchronized void stopRinging() {
        ringing = false;
        MediaPlayer mp = player;
        // The fields are cleared before the stop calls, so a second stopRinging finds nothing to
        // stop.
        player = null;
        if (mp != null) {
            try { mp.stop(); } catch (Throwable ignored) {}
            try { mp.release(); } catch (Throwable ignored) {}
        }
        Vibrator v = vibrator;
        vibrator = null;
        if (v != null) try { v.cancel(); } catch (Throwable ignored) {}
        Thread t = autoStop;
        autoStop = null;
        if (t != null) t.interrupt();
    }

    /** 后台线程发一次心跳；已有心跳在发时跳过。 */
    public static void startBeatThread(Context ctx, boolean active) {
        // BackgroundTask kind 2 sends the beat. While beating stays true, further calls are
        // dropped, not queued.
        if (beating) return;
        beating = true;
        new Thread(new BackgroundTask(ctx, active, 2), "aixiao-beat").start();
    }

    /** 在当前线程发一次非强制心跳（定时保活，不算用户在用）。 */
    public static void syncHeartbeat(Context ctx) throws IOException {
        // Unforced, so a call within 5 minutes of the last beat returns without any request.
        sendHeartbeat(ctx, false, false);
    }

    /** POST /api/heartbeat {"active":…} */
    public static void sendHeartbeat(Context ctx, boolean active, boolean force) throws IOException {
        long now = System.currentTimeMillis();
        // Example: last beat at t. A call at t + 290000 ms is skipped; at t + 300000 ms it is
        // sent. force skips the check but still updates the stamp.
        if (!force && now - lastBeatAt < BEAT_GAP_MS) return;
        // Stamped before the request, so a failed request also counts against the 5-minute gap.
        lastBeatAt = now;
        HttpURLConnection connection = (HttpURLConnection) new URL(AxCallPoll.BASE + "/api/heartbeat").openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Client", "android-shell");
            String token = NotifyCenter.token(ctx);
            // Without a token the beat still goes out, just without an Authorization header.
            if (token.length() > 0) connection.setRequestProperty("Authorization", "Bearer " + token);
            OutputStream output = connection.getOutputStream();
            output.write(("{\"active\":" + active + "}").getBytes(Charset.forName("UTF-8")));
            output.flush();
            // getResponseCode sends the request and waits for the reply; an IOException reaches
            // the caller after disconnect.
            connection.getResponseCode(); // 触发请求，忽略结果
        } finally {
            connection.disconnect();
        }
    }
}
