/*
 * Negative-button listener: kind 0 passes the SharedPreferences to onLocationPromptDeclined, any
 * other kind denies the WebView permission request.
 */
package com.gallalio.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.PermissionRequest;

// 取消按钮监听：kind 0 交给 MainActivity 处理定位提示；其他=拒绝 WebView 的权限请求。
public final class PrefsOrDenyDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public PrefsOrDenyDialogListener(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: MainActivity.onLocationPromptDeclined((SharedPreferences) target, d, w); break;
            // target must be a PermissionRequest for any kind but 0.
            default: ((PermissionRequest) target).deny(); break;
        }
    }
}
