/*
 * Handles the reject action from the incoming-call notification: cancels it, marks the call
 * handled with AxCallPoll, and for a non-empty callId runs a ReceiverTask on a background thread.
 * Other actions are ignored.
 */
package com.gallalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 自有来电通知的「拒绝」动作：收起来电通知并在后台线程处理拒绝。
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    /** 自家通知「拒绝」按钮发的动作 */
    static final String ACTION_REJECT = "com.gallalio.app.INCOMING_REJECT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_REJECT.equals(action)) {
            String callId = intent.getStringExtra("callId");
            Context app = context.getApplicationContext();
            IncomingCall.cancel(app);
            AxCallPoll.markHandled(app, callId);
            if (callId != null && callId.length() != 0) {
                // goAsync keeps the broadcast alive after onReceive returns; the PendingResult is
                // passed to ReceiverTask.
                final PendingResult r = goAsync();
                new Thread(new ReceiverTask(this, app, callId, r, 2), "aixiao-call-reject").start();
            }
        }
    }
}
