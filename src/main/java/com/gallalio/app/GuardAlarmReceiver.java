/*
 * Moves alarm work off the main thread: goAsync keeps the broadcast alive, and its PendingResult
 * goes to WorkRunnable (mode 1), which runs on a daemon thread.
 */
package com.gallalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GuardAlarmReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        if (context == null) return;
        final Context ctx = context.getApplicationContext();
        final PendingResult pr = goAsync();
        Thread t = new Thread(new WorkRunnable(this, ctx, pr, 1), "aixiao-alarm");
        t.setDaemon(true);
        t.start();
    }
}
