/*
 * Activity that receives WeChat SDK callbacks. A mini-program launch response passes its extMsg to
 * MainActivity.onWxPayReturned and shows a toast, and every callback path then finishes the
 * activity.
 */
package com.gallalio.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.gallalio.app.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调 Activity：小程序支付返回时通知 MainActivity 并提示用户。
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate finishes at once without handling its intent; only onNewIntent passes intents
        // on to the SDK.
        finish();
    }

    @Override
    public void onNewIntent(android.content.Intent in) {
        super.onNewIntent(in);
        // setIntent keeps getIntent in step with the newest intent before the SDK dispatches it
        // back to onReq or onResp.
        setIntent(in);
        if (api != null) try {
            api.handleIntent(in, this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp rsp) {
        try {
            if (rsp instanceof com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Resp) {
                String ext = ((com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Resp) rsp).extMsg;
                MainActivity.onWxPayReturned(ext);
                // The toast comes after the return handler; if either throws, the catch skips the
                // rest, but finish below still runs.
                android.widget.Toast.makeText(this, "支付已完成，正在返回爱笑", android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignored) {
        }
        finish();
    }
}
