/*
 * Listens for broadcasts and, on screen-on or user-present, starts the heartbeat thread through
 * RingController with the owning service's application context.
 */
package com.gallalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 亮屏或用户解锁时通知 RingController。 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    public final GuardService service;
    public ScreenStateReceiver(GuardService service) { this.service = service; }
    @Override
    public final void onReceive(Context c, Intent intent) {
        try {
            // A null intent becomes an empty string and a null action becomes the text null, so
            // neither matches; any throwable is swallowed, so onReceive never throws.
            String action = intent == null ? "" : String.valueOf(intent.getAction());
            if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) RingController.startBeatThread(service.getApplicationContext(), true);
        } catch (Throwable ignored) {
        }
    }
}
