/*
 * Second page bridge, registered by MainActivity as "AxNotify": the notification switch, cancelling
 * one notification by id, and an immediate notification poll.
 */
package com.gallalio.app;

import android.webkit.JavascriptInterface;

// 网页通知桥：开关通知、取消单条通知、立即拉取一次。
public final class JsBridge {
    public final MainActivity activity;
    public JsBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public void setNotifyEnabled(boolean on) { new Thread(new BackgroundTask(this, on, 0)).start(); }

    @JavascriptInterface
    public void cancelNotify(String id) { activity.runOnUiThread(new ActionTask(this, id, 0)); }

    @JavascriptInterface
    public void pollNotify() { new Thread(new BackgroundTaskRunnable(this, 2)).start(); }
}
