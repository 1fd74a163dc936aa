/*
 * Runs one of two jobs: mode 0 is a self-rescheduling call poll, any other mode waits 60 s and
 * stops a ring that is still going.
 */
package com.gallalio.app;

// 复用的 Runnable：mode 0=来电轮询（每 8s 一次）；其他=响铃 60s 后自动停止。
public final class AxTaskRunnable implements Runnable {
    public final int mode;
    public AxTaskRunnable(int mode) { this.mode = mode; }
    @Override public final void run() {
        switch (mode) {
            // The same instance reposts itself every 8000 ms, so the loop lives until isRunning is
            // false or the background cutoff passes.
            case 0: loop(); return;
            default:
                // Blocks whatever thread runs it for 60 s; an interrupt returns without stopping
                // the ring.
                try { Thread.sleep(60000); } catch (InterruptedException e) { return; }
                if (RingController.ringing) { android.util.Log.i("AixiaoRing", "响铃满 60 秒，自动停止"); RingController.stopRinging(); }
                return;
        }
    }
    private void loop() {
        if (!AxCallPoll.isRunning()) return;
        // 仅在后台且已过 bgStopAt 时停止轮询
        if (AxCallPoll.getBgStopAt() > 0 && !MainActivity.visible && System.currentTimeMillis() > AxCallPoll.getBgStopAt()) {
            AxCallPoll.stop();
            AxCallPoll.clearBgStop();
            return;
        }
        if (AxCallPoll.getAppContext() != null) AxCallPoll.pollOnce(AxCallPoll.getAppContext());
        AxCallPoll.getHandler().postDelayed(this, 8000);
    }
}
