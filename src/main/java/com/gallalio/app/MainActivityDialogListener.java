/*
 * Dialog click listener that picks the handler by kind: 0 goes to onBgGuideConfirmed, 1 to
 * onPrivacyDeclined and any other value to onPrivacyAccepted, passing the dialog and button
 * through.
 */
package com.gallalio.app;

import android.content.DialogInterface;

// MainActivity 对话框按钮的点击监听，按 kind 分派给 MainActivity 的静态处理方法。
public final class MainActivityDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public MainActivityDialogListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: MainActivity.onBgGuideConfirmed(activity, d, w); break;
            case 1: MainActivity.onPrivacyDeclined(activity, d, w); break;
            // Every kind besides 0 and 1 ends here.
            default: MainActivity.onPrivacyAccepted(activity, d, w); break;
        }
    }
}
