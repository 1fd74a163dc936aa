/*
 * Click listener shared by the call buttons: kind 0 routes to IncomingCallActivity.performAccept and
 * any other value to performDecline, both with the stored activity.
 */
package com.gallalio.app;

import android.view.View;

/** 来电界面的按钮监听。
 *  kind=0:接听 其他:拒接 */
public final class CallButtonListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final int kind;
    public CallButtonListener(IncomingCallActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                IncomingCallActivity.performAccept(activity);
                break;
            default:
                IncomingCallActivity.performDecline(activity);
                break;
        }
    }
}
