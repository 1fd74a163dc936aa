/*
 * Handles evaluateJavascript results for MainActivity by kind: reload on a failed check, or pass a
 * session string on.
 */
package com.gallalio.app;

import android.webkit.ValueCallback;

// evaluateJavascript 的取值回调：kind 0=结果不含 '1' 时标记并重新载入首页；其他=去掉引号后交给 onNativeSession。
public final class JsResultCallback implements ValueCallback {
    public final int kind;
    public final MainActivity activity;
    public JsResultCallback(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onReceiveValue(Object value) { handleResult((String) value); }
    public final void handleResult(String s) {
        switch (kind) {
            // Null or any result without the character '1' sets the pending auto-accept flag and
            // loads the home page.
            case 0: if (s == null || s.indexOf('1') < 0) { MainActivity.setPendingAutoAccept(activity, true); try { MainActivity.getWebView(activity).loadUrl(MainActivity.currentPageUrl()); } catch (Throwable ignore) {} } return;
            // Strips the JSON quotes: "\"abc\"" becomes abc, and a JavaScript null, which arrives
            // as "null", becomes the empty string.
            default: if (s == null) s = ""; if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) s = s.substring(1, s.length() - 1); activity.onNativeSession("null".equals(s) ? "" : s); return;
        }
    }
}
