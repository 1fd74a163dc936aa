/*
 * Sets the show-when-locked and turn-screen-on flags on an IncomingCallActivity, with one static
 * method per flag.
 */
package com.gallalio.app;

/** 让来电界面在锁屏上显示并点亮屏幕。 */
public abstract class LockScreenHelper {
    public static void showWhenLocked(IncomingCallActivity a) { a.setShowWhenLocked(true); }
    public static void turnScreenOn(IncomingCallActivity a) { a.setTurnScreenOn(true); }
}
