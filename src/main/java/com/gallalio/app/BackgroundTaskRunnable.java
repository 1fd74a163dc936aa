/*
 * Background job chosen by kind; target is a Context for kinds 0 and 1 and a JsBridge for the
 * rest.
 */
package com.gallalio.app;

import android.content.Context;
import android.util.Log;

// 后台任务 Runnable：kind 0=来电轮询一次，1=查唤醒，其他=留言通知轮询。
public final class BackgroundTaskRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public BackgroundTaskRunnable(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void run() {
        switch (kind) {
            case 0: callPollTask(target); return;
            case 1: wakeRequestTask(target); return;
            default: notifyPollTask(target); return;
        }
    }
    private static void callPollTask(Object ctx) {
        // inFlight is cleared in finally, so a throwing poll does not block later polls.
        try { AxCallPoll.pollNow((Context) ctx); } finally { AxCallPoll.getInFlight().set(false); }
    }
    private static void wakeRequestTask(Object ctx) {
        try { RemoteConfig.handleWakeRequest((Context) ctx); }
        catch (Throwable t) { Log.w("AixiaoWake", "查唤醒异常：" + t); }
        finally { RemoteConfig.running = false; }
    }
    private static void notifyPollTask(Object bridge) {
        // The notification poll runs against the bridge's activity.
        NotifyScheduler.pollNow(((JsBridge) bridge).activity);
    }
}
