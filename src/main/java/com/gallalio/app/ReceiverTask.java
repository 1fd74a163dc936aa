/*
 * Runs a receiver's network step off the main thread and always finishes the broadcast's
 * PendingResult afterwards; kind 2 tells the server the call was rejected.
 */
package com.gallalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;

/** 广播接收器的后台任务：kind 2=回传拒接。 */
public final class ReceiverTask implements Runnable {
    public final Object owner;
    public final Context ctx;
    public final String callId;
    public final BroadcastReceiver.PendingResult result;
    public final int kind;
    public ReceiverTask(Object owner, Context ctx, String callId, BroadcastReceiver.PendingResult r, int kind) { this.owner = owner; this.ctx = ctx; this.callId = callId; this.result = r; this.kind = kind; }

    @Override public void run() {
        try { if (kind == 2) AxCallPoll.reject(ctx, callId); }
        finally { result.finish(); }
    }
}
