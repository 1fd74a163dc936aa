/*
 * Exposes native actions to the web page through WebView's JavaScript bridge, whose calls arrive
 * off the UI thread. Methods that touch the UI post a runnable to the activity's UI thread and
 * return at once. Query methods call helper classes directly and turn any Throwable into a fixed
 * fallback value. The three payment methods post a UrlLaunchTask, then block the calling bridge
 * thread for up to 1.5 seconds on a latch, waiting for the task to write its result into a
 * one-element array.
 */
package com.gallalio.app;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AxNative {

    /**
     * Hosting activity; every bridge call reaches the platform, the UI thread or the application
     * context through it.
     */
    private final MainActivity act;

    // Lets the UI-thread runnables reach the hosting activity.
    public static MainActivity activityOf(AxNative nativeBridge) {
        return nativeBridge.act;
    }

    public AxNative(MainActivity activity) {
        act = activity;
    }

    @JavascriptInterface
    public void scanQR() {
        // The integer given to AxNativeActionRunnable selects which action it runs; across this
        // class the codes used are 0 to 5.
        act.runOnUiThread(new AxNativeActionRunnable(this, 1));
    }

    @JavascriptInterface
    public void testCallNotify() {
        act.runOnUiThread(new AxNativeActionRunnable(this, 0));
    }

    @JavascriptInterface
    public void testIncomingCall() {
        act.runOnUiThread(new AxNativeActionRunnable(this, 5));
    }

    @JavascriptInterface
    public boolean incomingCall(String caller, String type, String avatar, String ticket) {
        boolean willTakeOver;
        try {
            // Checked on the bridge thread before anything is posted, so a Throwable here returns
            // false and no incoming-call runnable is queued.
            willTakeOver = IncomingCall.canTakeOver(act);
        } catch (Throwable t) {
            return false;
        }
        // Posted whether or not takeover is possible; the returned flag only tells the page what
        // the native side expects to do.
        act.runOnUiThread(new IncomingCallOrLocationRunnable(this, caller, type, avatar, ticket, 0));
        return willTakeOver;
    }

    @JavascriptInterface
    public void setCallState(boolean active, String remoteName, String number) {
        act.runOnUiThread(new CallStateRunnable(this, active, remoteName, number));
    }

    @JavascriptInterface
    public void notifyIncomingShown() {
        try {
            // The native incoming-call notification is cancelled only when the activity is both
            // visible and focused; otherwise it is kept and a diagnostic line is recorded instead.
            if (MainActivity.visible && MainActivity.focused) {
                IncomingCall.cancel(act.getApplicationContext(), "H5 接听层已显示");
            } else {
                IncomingCall.diag(act.getApplicationContext(),
                        "H5 报已显示但页面未聚焦 → 保留原生通知");
            }
        } catch (Throwable ignore) {}
    }

    @JavascriptInterface
    public void dismissIncoming() {
        try {
            IncomingCall.cancel(act.getApplicationContext(), "H5 判定来电结束");
        } catch (Throwable ignore) {}
    }

    @JavascriptInterface
    public String remindStatus() {
        try { return RemindAgent.statusJson(act.getApplicationContext()); }
        catch (Throwable t) { return "{}"; }
    }

    @JavascriptInterface
    public boolean hasRemindAck() { return true; }
    @JavascriptInterface
    public void remindNow() {
        try { RemindAgent.startNow(act.getApplicationContext()); } catch (Throwable ignore) {}
    }
    @JavascriptInterface
    public void testRemind(String hoursText) {
        // Falls back to 6 hours when the text does not parse: " 12 " gives 12, while null becomes
        // "null" and gives 6. The testNow call sits outside any try, so its exceptions reach the
        // bridge.
        int hours = 6; try { hours = Integer.parseInt(String.valueOf(hoursText).trim()); } catch (Throwable ignore) {}
        RemindAgent.testNow(act.getApplicationContext(), hours);
    }

    @JavascriptInterface
    public void postWakeNotice(String notice) {
        try { NotifyCenter.postWake(act.getApplicationContext(), notice); } catch (Throwable ignore) {}
    }

    @JavascriptInterface
    public void privacyAgreed() {
        try { act.onPrivacyAgreed(); } catch (Throwable ignore) {}
    }

    @JavascriptInterface
    public void setSession(String session) {
        // The same runnable class handles session (code 0) and theme mode (code 1).
        act.runOnUiThread(new AxNativeCallbackRunnable(this, session, 0));
    }

    @JavascriptInterface
    public void setThemeMode(String mode) {
        act.runOnUiThread(new AxNativeCallbackRunnable(this, mode, 1));
    }

    @JavascriptInterface
    public boolean shareImage(String base64Png) {
        try { return AxShareBridge.shareImage(act, base64Png); }
        catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public boolean saveImage(String base64Png) {
        try { return AxShareBridge.saveImage(act, base64Png); }
        catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public String readClipboard() {
        try { return AxShareBridge.readClipboard(act); }
        catch (Throwable t) { return ""; }
    }

    @JavascriptInterface
    public void setWebAudioQuiet(boolean quiet) {
        act.runOnUiThread(new BackgroundTask(this, quiet, 1));
    }

    @JavascriptInterface
    public void setBadge(int total) {
        try { Badge.set(act.getApplicationContext(), total); }
        catch (Throwable ignore) {}
    }

    @JavascriptInterface
    public boolean canCallPopup() {
        // On failure this reports true, the opposite of canOverlay's false fallback.
        try { return IncomingCall.canUseFullScreen(act); } catch (Throwable t) { return true; }
    }
    @JavascriptInterface
    public boolean canOverlay() {
        try { return IncomingCall.canOverlay(act); } catch (Throwable t) { return false; }
    }
    @JavascriptInterface
    public void openCallPopupSettings() {
        act.runOnUiThread(new AxNativeActionRunnable(this, 3));
    }
    @JavascriptInterface
    public void openOverlaySettings() {
        act.runOnUiThread(new AxNativeActionRunnable(this, 4));
    }
    @JavascriptInterface
    public String callPopupHint() {
        try {
            // There are four cases: both permissions granted gives "", neither gives the combined
            // hint, and a single missing permission gives that permission's own hint.
            boolean full = IncomingCall.canUseFullScreen(act), ov = IncomingCall.canOverlay(act);
            if (full && ov) return "";
            if (!full && !ov) return "来电只会出现在通知栏。请开启「全屏通知」和「显示在其他应用上层」，来电时才会自动弹出接听页。";
            if (!full) return "来电只会出现在通知栏。请开启「全屏通知」，灭屏/锁屏时来电才会自动弹屏。";
            return "亮屏时来电只有横幅。请开启「显示在其他应用上层」，来电才能自动顶到前台。";
        } catch (Throwable t) { return ""; }
    }
    @JavascriptInterface
    public String diag() {
        try { return act.diagJson(); } catch (Throwable t) { return "{}"; }
    }

    @JavascriptInterface
    public void getLocation() {
        act.runOnUiThread(new AxNativeActionRunnable(this, 2));
    }

    @JavascriptInterface
    public boolean payWithWx(String appPayJson) {
        // The UI-thread task writes its outcome into ok[0] and counts down the latch. If 1.5 s
        // pass first, the method returns whatever ok[0] holds at that moment, which is false
        // unless the task has already set it.
        final boolean[] ok = new boolean[]{false};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            act.runOnUiThread(new UrlLaunchTask(this, ok, appPayJson, latch));
            // Wait briefly for the UI thread to report whether the launch succeeded.
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {}
        return ok[0];
    }

    @JavascriptInterface
    public boolean payWithAli(String payStr) {
        // An empty or null pay string is rejected before anything is posted.
        if (payStr == null || payStr.length() == 0) return false;
        final boolean[] ok = new boolean[]{false};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            act.runOnUiThread(new UrlLaunchTask(this, payStr, ok, latch, 2));
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {}
        return ok[0];
    }

    @JavascriptInterface
    public boolean payWithWxScheme(String url) {
        if (url == null) return false;
        final String scheme = url.trim();
        if (!scheme.startsWith("weixin://")) return false;
        final boolean[] ok = new boolean[]{false};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            act.runOnUiThread(new UrlLaunchTask(this, scheme, ok, latch, 1));
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {}
        return ok[0];
    }

    @JavascriptInterface
    public boolean wxPayReady() {
        try { return WxPayBridge.get(act).isReady(); } catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public String shellVersion() {
        // Returns an empty string if the version cannot be read.
        try { return act.appVer(); } catch (Throwable t) { return ""; }
    }

}
