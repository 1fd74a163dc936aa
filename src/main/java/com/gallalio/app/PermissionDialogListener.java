/*
 * Positive-button listener: kind 0 passes the activity and SharedPreferences to
 * onLocationPromptAccepted, any other kind grants the WebView permission request the listed
 * resources.
 */
package com.gallalio.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.PermissionRequest;

// 确认按钮监听：kind 0 交给 MainActivity 处理定位提示；其他=授予 WebView 的权限请求。
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;
    public PermissionDialogListener(Object target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: MainActivity.onLocationPromptAccepted((MainActivity) target, (SharedPreferences) payload, d, w); break;
            // target must be a PermissionRequest and payload a String[]; other types throw
            // ClassCastException here.
            default: ((PermissionRequest) target).grant((String[]) payload); break;
        }
    }
}
