/*
 * Runs one MainActivity action for AxNative, picked by kind, through the activity
 * AxNative.getActivity returns.
 */
package com.gallalio.app;

// 在主线程执行的 AxNative 动作：kind 0=onTestCallNotify 1=startInviteScan 2=nativeGetLocation 3=打开全屏通知设置 4=打开悬浮窗设置 其他=onTestIncomingCall。
public final class AxNativeActionRunnable implements Runnable {
    public final int kind;
    public final AxNative owner;
    public AxNativeActionRunnable(AxNative owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override public final void run() {
        switch (kind) {
            case 0: AxNative.getActivity(owner).onTestCallNotify(); return;
            case 1: AxNative.getActivity(owner).startInviteScan(); return;
            case 2: AxNative.getActivity(owner).nativeGetLocation(); return;
            // Only the two settings openers catch and drop errors; errors in the other actions
            // propagate.
            case 3: try { IncomingCall.openFullScreenSettings(AxNative.getActivity(owner)); } catch (Throwable e) {} return;
            case 4: try { IncomingCall.openOverlaySettings(AxNative.getActivity(owner)); } catch (Throwable e) {} return;
            default: AxNative.getActivity(owner).onTestIncomingCall(); return;
        }
    }
}
