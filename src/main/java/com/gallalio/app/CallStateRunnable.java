/*
 * Captures the active flag, number and caller at construction and passes them unchanged to
 * onCallState when run.
 */
package com.gallalio.app;

// 把通话状态交给 MainActivity.onCallState。
public final class CallStateRunnable implements Runnable {
    public final String number;
    public final String caller;
    public final AxNative owner;
    public final boolean active;
    public CallStateRunnable(AxNative owner, boolean active, String number, String caller) { this.owner = owner; this.active = active; this.number = number; this.caller = caller; }
    @Override public final void run() { AxNative.activityOf(owner).onCallState(active, number, caller); }
}
