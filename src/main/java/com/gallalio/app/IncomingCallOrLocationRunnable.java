/*
 * Shared runnable whose generic fields mean different things per kind: four strings for the
 * incoming call, or a done flag, listener holder, LocationManager and best-fix holder for ending a
 * location request.
 */
package com.gallalio.app;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.Serializable;

// kind 0=把来电信息交给 onNativeIncomingCall；其他=结束定位：只执行一次，移除监听并发送最佳定位。
public final class IncomingCallOrLocationRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Serializable first;
    public final Serializable second;
    public final Object locationManager;
    public final Serializable locations;
    public IncomingCallOrLocationRunnable(Object owner, Serializable first, Serializable second, Object locationManager, Serializable locations, int kind) { this.kind = kind; this.owner = owner; this.first = first; this.second = second; this.locationManager = locationManager; this.locations = locations; }
    @Override public final void run() {
        switch (kind) {
            // For kind 0 owner is the AxNative and all four Serializable or Object fields hold the
            // call strings.
            case 0: AxNative.activityOf((AxNative) owner).onNativeIncomingCall((String) first, (String) second, (String) locationManager, (String) locations); return;
            default:
                boolean[] marked = (boolean[]) first;
                // The marked flag makes ending the request happen once, even when both a timeout
                // and a good fix post this runnable.
                if (marked[0]) break;
                marked[0] = true;
                // Removing the listener stops further updates; a failure to remove is ignored so
                // the result is still sent.
                if (((LocationListener[]) second)[0] != null) try { ((LocationManager) locationManager).removeUpdates(((LocationListener[]) second)[0]); } catch (Throwable ignore) {}
                // Sends whatever is in locations[0], which is still null if no update was
                // recorded.
                MainActivity.sendLocJsonFrom((MainActivity) owner, ((Location[]) locations)[0]);
                break;
        }
    }
}
