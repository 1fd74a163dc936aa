/*
 * Opens a payment or link and reports through shared objects: result[0] gets the outcome and the
 * latch counts down in finally, so a thread waiting on it is always released, even after a
 * failure.
 */
package com.gallalio.app;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;

// 在主线程拉起外部页面，结果写入 result[0] 后 countDown。kind 0=微信支付(WxPayBridge.launch)  1=用微信打开链接  其他=用系统打开链接。
public final class UrlLaunchTask implements Runnable {
    public final int kind;
    public final AxNative owner;
    public final boolean[] result;
    public final String url;
    public final CountDownLatch latch;
    /**
     * The four-argument constructor defaults kind to 0, the payment path.
     */
    public UrlLaunchTask(AxNative owner, boolean[] result, String url, CountDownLatch latch) { this(owner, url, result, latch, 0); }
    public UrlLaunchTask(AxNative owner, String url, boolean[] result, CountDownLatch latch, int kind) { this.kind = kind; this.owner = owner; this.url = url; this.result = result; this.latch = latch; }
    @Override public final void run() {
        switch (kind) {
            // Stores whatever launch returns; WxPayBridge.launch as shown always returns false.
            case 0: try { result[0] = WxPayBridge.get(AxNative.activityOf(owner)).launch(url); } catch (Throwable t) { result[0] = false; } finally { latch.countDown(); } return;
            // setPackage limits the intent to the WeChat package; if no activity handles it,
            // startActivity throws and result[0] becomes false.
            case 1: try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); it.setPackage("com.tencent.mm"); AxNative.activityOf(owner).startActivity(it); result[0] = true; } catch (Throwable t) { result[0] = false; } finally { latch.countDown(); } return;
            // NEW_TASK lets the intent start from the Context that activityOf returns.
            default: try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); AxNative.activityOf(owner).startActivity(it); result[0] = true; } catch (Throwable t) { result[0] = false; } finally { latch.countDown(); } return;
        }
    }
}
