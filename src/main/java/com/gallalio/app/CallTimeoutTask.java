/*
 * Delayed task for IncomingCallActivity that, depending on kind, closes the screen, starts a
 * background watcher for the current call, or cancels an unanswered call. The activity's done flag
 * is shared state: most branches check it and set it first, so only one closing path runs.
 */
package com.gallalio.app;

import android.content.Context;

/** 来电界面的延时任务。
 *  kind=0:结束并移除任务 kind=1:后台监视通话 kind=2:超时未接 其他:结束界面 */
public final class CallTimeoutTask implements Runnable {
    public final IncomingCallActivity activity;
    public final int kind;
    public CallTimeoutTask(IncomingCallActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (IncomingCallActivity.isDone(activity)) return;
                IncomingCallActivity.markDone(activity);
                // If finishAndRemoveTask throws, plain finish is tried instead, and any error from
                // that is swallowed too.
                try { activity.finishAndRemoveTask(); } catch (Throwable ignored) { try { activity.finish(); } catch (Throwable ignored2) {} }
                break;
            case 1:
                if (IncomingCallActivity.isDone(activity)) return;
                String callId = IncomingCallActivity.callIdOf(activity);
                // Without a call id there is nothing to watch, so no thread is started.
                if (callId == null || callId.length() == 0) return;
                final Context ctx = activity.getApplicationContext();
                new Thread(new WorkRunnable(this, ctx, callId, 3), "aixiao-call-watch").start();
                break;
            case 2:
                // Unlike the other branches, this one does not check isDone first, so it cancels
                // and finishes even if another path already closed the screen.
                IncomingCallActivity.markDone(activity);
                IncomingCall.cancel(activity, "超时未接");
                activity.finish();
                break;
            default:
                if (IncomingCallActivity.isDone(activity)) return;
                IncomingCallActivity.markDone(activity);
                activity.finish();
                break;
        }
    }
}
