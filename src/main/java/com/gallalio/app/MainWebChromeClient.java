/*
 * Handles the main WebView's browser-side requests for MainActivity: media capture, geolocation,
 * load progress and file picking. Media permission requests and geolocation prompts are granted
 * only for the https origin that isPortalOrigin accepts, and all others are refused. Allowed media
 * requests go to ActionTask kind 4 on the UI thread, which may show an explanation dialog first.
 * The file chooser stores its callback in MainActivity before it launches the picker with request
 * code 1001.
 */
package com.gallalio.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class MainWebChromeClient extends WebChromeClient {
  public final MainActivity activity;

    public MainWebChromeClient(MainActivity a) {
        activity = a;
    }

    private static boolean isPortalOrigin(Uri origin) {
        // Scheme and host must both match exactly; the port and path are not checked.
        return origin != null && "https".equals(origin.getScheme()) && "portal.example".equals(origin.getHost());
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        if (!isPortalOrigin(request.getOrigin())) {
            request.deny();
            return;
        }
        activity.runOnUiThread(new ActionTask(this, request, 4));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        // 主站页面的位置访问直接放行（不重复弹框），其他来源不授予
        cb.invoke(origin, isPortalOrigin(origin == null ? null : Uri.parse(origin)), false);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (MainActivity.getProgressBar(activity) == null) return;
        MainActivity.getProgressBar(activity).setProgress(newProgress);
        // The bar hides at 100 and shows again for any lower value, so a new load brings it back.
        MainActivity.getProgressBar(activity).setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A callback still stored from an earlier chooser is answered with null first, because the
        // single slot is about to be overwritten and each callback needs an answer.
        if (MainActivity.getFileCallback(activity) != null) {
            MainActivity.getFileCallback(activity).onReceiveValue(null);
            MainActivity.setFileCallback(activity, null);
        }
        MainActivity.setFileCallback(activity, filePathCallback);
        try {
            Intent intent = fileChooserParams.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, 1001);
            return true;
        } catch (Exception e) {
            // If the intent cannot be built or started, the stored callback is dropped and false
            // returns the request to the WebView.
            MainActivity.setFileCallback(activity, null);
            return false;
        }
    }
}
