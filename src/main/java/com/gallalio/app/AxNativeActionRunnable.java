/*
 * Runs one MainActivity action for AxNative, picked by kind, through the activity
 * AxNative.activityOf returns.
 */
package com.gallalio.app;

// 在主线程执行的 AxNative 动作：kind 0=onTestCallNotify 1=startInviteScan 2=nativeGetLocation 3=打开全屏通知设置 4=打开悬浮窗设置 其他=onTestIncomingCall。
public final class AxNativeActionRunnable implements Runnable {
    public final int kind;
    public final AxNative owner;
    public AxNativeActionRunnable(AxNative owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override public final void run() {
        switch (kind) {
            case 0: AxNative.activityOf(owner).onTestCallNotify(); return;
            case 1: AxNative.activityOf(owner).startInviteScan(); return;
            case 2: AxNative.activityOf(owner).nativeGetLocation(); return;
            // Only the two settings openers catch and drop errors; errors in the other actions
            // propagate.
            case 3: try { IncomingCall.openFullScreenSettings(AxNative.activityOf(owner)); } catch (Throwable e) {} return;
            case 4: try { IncomingCall.openOverlaySettings(AxNative.activityOf(owner)); } catch (Throwable e) {} return;
            default: AxNative.activityOf(owner).onTestIncomingCall(); return;
        }
    }
}
