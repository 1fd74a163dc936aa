/*
 * run blocks its thread for delayMs, 2500 ms, so it must not run on the UI thread. An interrupt
 * during the wait cancels the fallback. The two checks run in order, so ringing starts only when
 * the call page has not appeared and the call is still showing.
 */
package com.gallalio.app;

import android.content.Context;
import android.util.Log;

/** 铃声兜底线程：等 2.5 秒，来电页还没出现且仍在来电状态时，由进程内响铃。 */
public final class RingFallbackTask implements Runnable {
  public final long delayMs = 2500;
    public final Context context;

    public RingFallbackTask(Context c) { context = c; }

    @Override public void run() {
        try { Thread.sleep(delayMs); } catch (InterruptedException e) { return; }
        try {
            if (IncomingCallActivity.isPageShowing()) return;   // 页面已出现，交给页去响
            if (!IncomingCall.isShowing()) return;              // 已不在来电状态，不响
            Log.i("LumoRing", "来电页未出现 → 进程内兜底响铃");
            IncomingCall.diag(context, "页面未出现 → 兜底响铃");
            RingController.startRinging(context);
        } catch (Throwable t) {
            Log.w("LumoRing", "兜底响铃失败：" + t);
        }
    }
}
