/*
 * Runnable posted to a handler that switches on kind. Kind 0 shows the badge count arg through the
 * Context target. Any other kind treats target as MainWebViewClient and reloads the current page
 * as retry number arg.
 */
package com.gallalio.app;

import android.content.Context;
import android.util.Log;

public final class DelayedTask implements Runnable {
    public final int arg;
    public final Object target;
    public final int kind;
    public DelayedTask(Object target, int arg, int kind) { this.kind = kind; this.target = target; this.arg = arg; }
    public void run() { switch (kind) {
        case 0: try { Badge.showBadge((Context) target, arg); } catch (Throwable ignored) {} break;
        default: {
            MainWebViewClient c = (MainWebViewClient) target;
            // If the page became ready during the delay, the reload is skipped.
            if (MainActivity.isPageReady(c.activity)) break;
            try {
                Log.w("LumoShell", "首帧网络错误，自动重试第 " + arg + " 次");
                MainActivity.getWebView(c.activity).loadUrl(MainActivity.currentPageUrl());
            } catch (Throwable ignored) {}
            break;
        }
    } }
}
