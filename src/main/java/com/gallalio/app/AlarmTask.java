/*
 * Each run makes one synchronous call on the Context held in holder.first: kind 0 syncs the
 * heartbeat, and any other kind polls once for a call. Any Throwable is logged and swallowed, so
 * run never throws back into the alarm path.
 */
package com.gallalio.app;

import android.content.Context;
import android.util.Log;

/** 闹钟触发时的补救任务：心跳或查一次来电。 */
public final class AlarmTask implements Runnable {
    public final int kind;
    public final WorkRunnable holder;
    public AlarmTask(WorkRunnable holder, int kind) { this.kind = kind; this.holder = holder; }

    public void run() { switch (kind) {
        case 0: try { RingController.syncHeartbeat((Context) holder.first); }
                catch (Throwable t) { Log.w("LumoAlarm", "闹钟心跳失败：" + t); } break;
        default: try { AxCallPoll.pollOnceSync((Context) holder.first); }
                catch (Throwable t) { Log.w("LumoAlarm", "闹钟查来电失败：" + t); } break;
    } }
}
