/*
 * Background work for several owners, chosen by kind: 1 is the guard alarm (heartbeat and call
 * poll, then the broadcast is finished), 2 is the periodic job (the same two, a notification poll
 * and the remind check, then the job is finished), 3 asks the server for a call's status for the
 * incoming-call page, and 4 decodes one camera preview frame for the scanner.
 */
package com.gallalio.app;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Camera;

/** 后台线程任务：kind 1=闹钟补救 2=定时作业 3=查来电状态 4=扫码解一帧。 */
public final class WorkRunnable implements Runnable {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;
    public WorkRunnable(Object owner, Object first, Object second, int kind) { this.owner = owner; this.first = first; this.second = second; this.kind = kind; }

    @Override public void run() { switch (kind) {
        case 1:
            try { new AlarmTask(this, 0).run(); new AlarmTask(this, 1).run(); }
            finally { ((BroadcastReceiver.PendingResult) second).finish(); }
            break;
        case 2:
            try {
                new AlarmTask(this, 0).run(); new AlarmTask(this, 1).run();
                NotifyScheduler.pollNow((Context) first);
                RemindAgent.startNow((Context) first);
            } finally { ((GuardJobService) owner).jobFinished((JobParameters) second, false); }
            break;
        case 3: {
            // 查到的状态交回来电页的主线程处理
            String status = AxCallPoll.statusOf((Context) first, (String) second);
            IncomingCallActivity.handlerOf(((CallTimeoutTask) owner).activity).post(new ActionTask(this, status, 1));
            break;
        }
        default: {
            Camera.Size size = (Camera.Size) second;
            ScanActivity.decode(((CameraPreviewCallback) owner).activity, (byte[]) first, size.width, size.height);
            break;
        }
    } }
}
