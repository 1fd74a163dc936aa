/*
 * Timed MainActivity jobs chosen by kind; kinds 1 and 2 repost themselves on their own handler and
 * keep going indefinitely, kind 0 repeats at most once, and other kinds hide the splash view once.
 */
package com.gallalio.app;

import android.view.View;

// MainActivity 的定时任务：kind 0=首屏 15s 看门狗  1=每 15s 检查守护唤醒  2=每 60s 同步 token  其他=隐藏启动页。
public final class MainActivityWatchdogRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public MainActivityWatchdogRunnable(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void run() {
        switch (kind) {
            case 0:
                // Nothing to do when the splash is missing or no longer visible.
                if (MainActivity.getSplashView(activity) == null || MainActivity.getSplashView(activity).getVisibility() != View.VISIBLE) break; // 已完成
                if (MainActivity.isPageReady(activity) || MainActivity.isLoadFailed(activity)) break; // 已完成或已显错误页，不重复
                // The first timeout reloads and checks again 15 s later; the second gives up with
                // the retry page. Example: splash still up and page not ready at 15 s triggers a
                // reload; still not ready at 30 s shows the error page.
                if (!MainActivity.isWatchdogReloaded(activity)) {
                    MainActivity.setWatchdogReloaded(activity, true);
                    android.util.Log.w("AixiaoShell", "首屏 15s 未完成，自动 reload 一次");
                    try { MainActivity.getWebView(activity).reload(); } catch (Throwable ignore) {}
                    MainActivity.getUiHandler(activity).postDelayed(this, 15000);
                } else {
                    android.util.Log.w("AixiaoShell", "首屏 reload 后仍未完成，显示重试页");
                    MainActivity.showLoadErrorFrom(activity);
                }
                break;
            case 1:
                // The typeof guard makes the call a no-op on pages without
                // checkGuardianWakePending; rescheduling uses the wake handler, not the UI
                // handler.
                try { if (MainActivity.getWebView(activity) != null) MainActivity.getWebView(activity).evaluateJavascript("try{if(typeof checkGuardianWakePending==='function')checkGuardianWakePending()}catch(e){}", null); } catch (Throwable ignore) {}
                try { MainActivity.getWakeHandler(activity).postDelayed(this, 15000); } catch (Throwable ignore) {}
                break;
            case 2:
                MainActivity.syncTokenToNativeFrom(activity);
                // Reposts itself every 60 s, so tokens keep syncing for as long as the UI handler
                // runs it.
                MainActivity.getUiHandler(activity).postDelayed(this, 60000);
                break;
            default:
                if (MainActivity.getSplashView(activity) != null) MainActivity.getSplashView(activity).setVisibility(View.GONE);
                break;
        }
    }
}
