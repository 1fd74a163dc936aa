/*
 * Runnable that switches on kind and reads target and flag as that kind needs. Kind 0 turns
 * notifications on or off for a JsBridge's activity. Kind 1 passes flag to the AxNative activity's
 * onWebAudioQuiet. Any other kind sends a heartbeat with flag from a Context.
 */
package com.gallalio.app;

import android.content.Context;
import android.util.Log;

public final class BackgroundTask implements Runnable {
    public final boolean flag;
    public final Object target;
    public final int kind;
    public BackgroundTask(Object target, boolean flag, int kind) { this.kind = kind; this.target = target; this.flag = flag; }
    public void run() { switch (kind) {
        case 0: { JsBridge j = (JsBridge) target;
            NotifyCenter.setEnabled(j.activity, flag);
            // Enabling schedules the poller and polls once at once; disabling cancels the schedule
            // and clears every shown notification.
            if (flag) { NotifyScheduler.schedule(j.activity); NotifyScheduler.pollNow(j.activity); } else { NotifyScheduler.cancel(j.activity); NotifyCenter.cancelAll(j.activity); }
        } break;
        case 1: AxNative.activityOf((AxNative) target).onWebAudioQuiet(flag); break;
        default:
            Context ctx = (Context) target;
            // The finally block clears RingController.beating even when the heartbeat throws, so
            // the flag is never left set after this task.
            try { RingController.sendHeartbeat(ctx, flag, false); }
            catch (Throwable t) { Log.w("LumoBeat", "心跳异常：" + t); }
            finally { RingController.beating = false; }
            break;
    } }
}
