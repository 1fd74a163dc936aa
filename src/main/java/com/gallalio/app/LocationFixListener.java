/*
 * Location listener that keeps the best fix seen in bestLocation[0] and posts onFix once a fix is
 * accurate enough; the arrays are shared with the code that created it.
 */
package com.gallalio.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

// 定位监听：记下更优的定位；精度不超过 80 米时投递 onFix。
public final class LocationFixListener implements LocationListener {
    public final MainActivity activity;
    public final boolean[] done;
    public final Location[] bestLocation;
    public final Handler handler;
    public final Runnable onFix;
    public LocationFixListener(MainActivity activity, boolean[] done, Location[] bestLocation, Handler handler, IncomingCallOrLocationRunnable onFix) { this.activity = activity; this.done = done; this.bestLocation = bestLocation; this.handler = handler; this.onFix = onFix; }
    /**
     * Updates after done[0] is set are ignored; a 120 m fix may still replace the best one but
     * does not finish, a 50 m fix posts onFix. onFix can be posted more than once, and its own
     * marked check makes later runs no-ops.
     */
    @Override public final void onLocationChanged(Location l) { if (l == null || done[0]) return; if (MainActivity.betterFix(activity, l, bestLocation[0])) bestLocation[0] = l; if (l.hasAccuracy() && l.getAccuracy() <= 80) handler.post(onFix); }
    @Override public final void onStatusChanged(String p, int s, Bundle e) {}
    @Override public final void onProviderEnabled(String p) {}
    @Override public final void onProviderDisabled(String p) {}
}
