/*
 * Process-wide singleton for the payment bridge: launch only shows a long toast and returns false,
 * and isReady is true only when registered is set, api is non-null and the app is installed.
 */
package com.gallalio.app;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信支付桥接（单例）；支付能力尚未接入。
 */
final class WxPayBridge {

    private static volatile WxPayBridge instance;
    private final Context appCtx;
    private boolean registered=false;
    private IWXAPI api;

    private WxPayBridge(Context ctx){ appCtx=ctx.getApplicationContext(); }

    public static WxPayBridge get(Context ctx){
        // Double-checked locking on a volatile field creates one instance under concurrent first
        // calls; ctx from later calls is ignored.
        if(instance==null) synchronized(WxPayBridge.class){ if(instance==null) instance=new WxPayBridge(ctx); }
        return instance;
    }

    /** 注册微信 SDK：尚未接入，不做任何事。 */
    public void registerApp(){}

    /** 已注册且已安装微信时才可用 */
    public boolean isReady(){ return registered && api!=null && api.isWXAppInstalled(); }

    /** 支付尚未配置：只提示，返回 false。 */
    public boolean launch(String miniJson){
        toast("微信支付能力配置中，请稍后再试");
        return false;
    }

    private void toast(String msg){
        try{ Toast.makeText(appCtx,msg,Toast.LENGTH_LONG).show(); }catch(Throwable ignore){}
    }
}
