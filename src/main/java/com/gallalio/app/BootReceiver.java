/*
 * Runs only after device boot or after this app's package is replaced, and only when notifications
 * are enabled and a non-empty token is stored. In that case it recreates the notification
 * channels, schedules periodic polling, polls once immediately and starts the guard service, in
 * that order.
 */
package com.gallalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent maps to "", and a null action maps to "null"; neither matches, so the
        // receiver returns.
        String act = intent == null ? "" : String.valueOf(intent.getAction());
        if (!Intent.ACTION_BOOT_COMPLETED.equals(act)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) return;
        final Context ctx = context.getApplicationContext();
        if (!NotifyCenter.enabled(ctx)) return;
        if (NotifyCenter.token(ctx).isEmpty()) return;
        NotifyCenter.ensureChannels(ctx);
        NotifyScheduler.schedule(ctx);
        NotifyScheduler.pollNow(ctx);
        GuardService.start(ctx);
    }
}
