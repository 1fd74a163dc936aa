/*
 * Drives the main WebView's page lifecycle for MainActivity, reading and writing its state only
 * through MainActivity's static accessors. onPageStarted for a main-site URL clears the failure
 * flag and ready state. onPageFinished then marks the page ready from that flag, hides the splash,
 * resets the retry counter, cancels the splash watchdog, and runs insets injection, token sync and
 * any pending actions. Main-frame network errors schedule up to two reloads through DelayedTask
 * before the error page is shown, while a main-frame HTTP status of 400 or above shows it at once.
 * Link handling is delegated to MainActivity.handleUrlFrom.
 */
package com.gallalio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainWebViewClient extends WebViewClient {
  public final MainActivity activity;

    public MainWebViewClient(MainActivity a) {
        activity = a;
    }

    /**
     * Both shouldOverrideUrlLoading overloads funnel here, so the request-based callback and the
     * older string-based one decide navigation the same way; true means the WebView does not load
     * the URL itself.
     */
    private boolean handle(Uri uri) {
        return MainActivity.handleUrlFrom(activity, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        return handle(req.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
        return handle(Uri.parse(url));
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        super.onPageFinished(v, url);
        // 页面未加载失败时才隐藏启动页
        if (!MainActivity.isLoadFailed(activity)) MainActivity.hideSplashFrom(activity);
        // 记录首页是否就绪
        MainActivity.setPageReady(activity, !MainActivity.isLoadFailed(activity));

        // Resetting the counter to 0 once the page is ready gives a later main-frame error a fresh
        // two retries.
        if (MainActivity.isPageReady(activity)) MainActivity.setNetRetryCount(activity, 0);
        // The splash watchdog is removed only on success, so after a failed load it stays pending
        // on the UI handler.
        if (MainActivity.isPageReady(activity) && MainActivity.getSplashDog(activity) != null) MainActivity.getUiHandler(activity).removeCallbacks(MainActivity.getSplashDog(activity));

        // 按记录的底部高度（lastBottomPx 来自 insets 监听）给网页注入底部内边距
        MainActivity.injectInsetsFrom(activity, MainActivity.getLastBottomPx(activity), true);

        // Token sync runs once immediately and then startTokenSyncFrom begins the ongoing sync;
        // both run on every finished page, not just the first.
        MainActivity.syncTokenToNativeFrom(activity);
        MainActivity.startTokenSyncFrom(activity);

        // 3 秒后执行一次唤醒任务
        try {
            // Removing before posting keeps at most one wake tick pending, so several page
            // finishes in a row restart the 3000 ms delay instead of stacking runs.
            MainActivity.getWakeHandler(activity).removeCallbacks(MainActivity.getWakeTick(activity));
            MainActivity.getWakeHandler(activity).postDelayed(MainActivity.getWakeTick(activity), 3000);
        } catch (Throwable ignored) {}

        // 若已同意隐私，给网页写入同意标记
        try {
            // Uses the same preference file and key as the notification check below; with the
            // default of false, a device that never agreed gets no marker.
            if (activity.getSharedPreferences("ax_perm", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false)) {
                v.evaluateJavascript("try{localStorage.setItem('ax_agree_v1','true')}catch(e){}", null);
            }
        } catch (Throwable ignored) {}

        // 执行挂起的操作（通知权限 / 自动接听 / 打开消息页）
        if (MainActivity.isPendingNotifyAsk(activity)) {
            // Each pending flag is cleared before its action runs, so the action fires once even
            // if onPageFinished repeats; the notification request is dropped rather than kept when
            // privacy was not agreed.
            MainActivity.clearPendingNotifyAsk(activity);
            if (activity.getSharedPreferences("ax_perm", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false)) MainActivity.askNotifyPermissionFrom(activity);
        }
        if (MainActivity.isPendingAutoAccept(activity)) { MainActivity.setPendingAutoAccept(activity, false); MainActivity.injectAutoAcceptFrom(activity); }
        if (MainActivity.isPendingOpenMessages(activity)) { MainActivity.clearPendingOpenMessages(activity); MainActivity.injectOpenMessagesFrom(activity); }
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap favicon) {
        super.onPageStarted(v, url, favicon);
        // 主站页面开始加载时重置失败标志与就绪状态，并隐藏错误页
        if (url != null && url.startsWith("https://portal.example/")) {
            // Only main-site URLs reset state; loads of other URLs leave the failure and ready
            // flags as they were.
            MainActivity.resetLoadFailed(activity); MainActivity.setPageReady(activity, false);
            if (MainActivity.getErrorView(activity) != null) MainActivity.getErrorView(activity).setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError error) {
        super.onReceivedError(v, req, error);
        if (req != null && req.isForMainFrame()) {
            // 主框加载出错时最多自动重试两次（分别延迟 800ms / 1600ms），之后显示加载失败页
            if (MainActivity.getNetRetryCount(activity) < 2) {
                // Example: the first error sets the count to 1 and reloads after 800 ms, the
                // second sets 2 and reloads after 1600 ms, and the third finds 2 and shows the
                // error page.
                MainActivity.setNetRetryCount(activity, MainActivity.getNetRetryCount(activity) + 1);
                int n = MainActivity.getNetRetryCount(activity);
                // Marks the load failed, so the onPageFinished that follows the error keeps the page
                // not ready and the retry below runs; the error page and splash are then undone.
                MainActivity.showLoadErrorFrom(activity);
                if (MainActivity.getErrorView(activity) != null) MainActivity.getErrorView(activity).setVisibility(View.GONE);
                // The splash is made fully opaque and visible again, so it covers the page while
                // the retry waits.
                if (MainActivity.getSplashView(activity) != null) { MainActivity.getSplashView(activity).setAlpha(1f); MainActivity.getSplashView(activity).setVisibility(View.VISIBLE); }
                // DelayedTask kind 1 reloads the current page unless it became ready during the
                // delay.
                MainActivity.getUiHandler(activity).postDelayed(new DelayedTask(this, n, 1), n == 1 ? 800 : 1600);
            } else {
                MainActivity.showLoadErrorFrom(activity);
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
        super.onReceivedHttpError(v, req, resp);
        // 主框返回 4xx/5xx → 显示加载失败页
        if (req != null && req.isForMainFrame() && resp != null && resp.getStatusCode() >= 400) {
            // Subresource failures are ignored; a main-frame status of 400 or above shows the
            // error page directly, with no retry.
            MainActivity.showLoadErrorFrom(activity);
        }
    }

}
