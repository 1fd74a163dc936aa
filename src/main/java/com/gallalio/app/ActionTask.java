/*
 * Runnable that switches on kind and casts target and payload to the types that case expects. A
 * caller must pair each kind with matching objects or the cast throws ClassCastException. Kind 0
 * cancels a notification by ID, 1 acts on a polled call status for an incoming-call page, 2
 * rejects a call, 3 passes a pay result to a page function, and 4 handles a WebView media
 * permission request. Kind 5 shows a toast, and any other kind returns a scan result.
 */
package com.gallalio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import org.json.JSONObject;

public final class ActionTask implements Runnable {
  public final Object target;
    public final Object payload;
    public final int kind;
    public ActionTask(Object target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }

    public void run() {
        switch (kind) {
        case 0: NotifyCenter.cancel(((JsBridge) target).activity, (String) payload); break;
        case 1: {
            WorkRunnable work = (WorkRunnable) target;
            // The IncomingCallActivity is reached through the WorkRunnable's owner, a
            // CallTimeoutTask; once that page is done, nothing more runs.
            if (IncomingCallActivity.isDone(((CallTimeoutTask) work.owner).activity)) break;   // 来电页已结束，不再处理
            String status = (String) payload;
            // A null, empty or "ringing" status re-posts the watch runnable after 3000 ms; any
            // other value is taken as the call having ended.
            if (status == null || status.length() == 0 || "ringing".equals(status)) {
                // 仍在响铃或状态未知：3 秒后再查
                IncomingCallActivity.handlerOf(((CallTimeoutTask) work.owner).activity).postDelayed(IncomingCallActivity.watchOf(((CallTimeoutTask) work.owner).activity), 3000); break;
            }
            IncomingCallActivity.markDone(((CallTimeoutTask) work.owner).activity); IncomingCall.cancel((Context) work.first, "对方已挂断");
            // finishAndRemoveTask also removes the task from recents; if it throws, plain finish
            // is used instead.
            try { ((CallTimeoutTask) work.owner).activity.finishAndRemoveTask(); } catch (Throwable t) { ((CallTimeoutTask) work.owner).activity.finish(); }
            break;
        }
        case 2: try { AxCallPoll.reject(((IncomingCallActivity) target).getApplicationContext(), (String) payload); } catch (Throwable ignored) {} break;
        // JSONObject.quote turns the payload into a quoted, escaped JS string literal, and
        // String.valueOf turns a null payload into "null". The page function is called only if it
        // is defined, and errors inside it are caught in the page.
        case 3: try { MainActivity.getWebView((MainActivity) target).evaluateJavascript(
                "(function(){try{if(typeof window.__axWxPayReturn==='function')window.__axWxPayReturn(" + JSONObject.quote(String.valueOf(payload)) + ");}catch(e){}})()", null); } catch (Throwable ignored) {} break;
        case 4: {
            final PermissionRequest request = (PermissionRequest) payload;
            String[] reqs = request.getResources();
            boolean wantMic = false, wantCam = false;
            for (String r : reqs) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantCam = true;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantMic = true;
            }
            // The request is granted at once if the explanation was shown before or no camera was
            // asked for. Only camera requests reach the dialog, and the request is marked
            // explained before the dialog shows, so the dialog appears at most once.
            if (MainActivity.isPermExplained(((MainWebChromeClient) target).activity) || !wantCam) { request.grant(reqs); break; }
            MainActivity activity = ((MainWebChromeClient) target).activity; MainActivity.markPermExplained(activity);
            // The dialog cannot be cancelled, so the user must pick a button, and each button's
            // listener settles the request.
            new AlertDialog.Builder(activity)
                    .setTitle("需要使用相机和麦克风")
                    .setMessage("视频通话、拍摄头像和上传照片时，Lumo需要使用相机与麦克风。只有在您发起通话或拍照时才会使用，不会在后台偷偷调用。")
                    .setPositiveButton("允许", new PermissionDialogListener(request, reqs, 1))
                    .setNegativeButton("不允许", new PrefsOrDenyDialogListener(request, 1))
                    .setCancelable(false).show();
            break;
        }
        case 5: try { Toast.makeText((Context) target, (String) payload, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} break;
        default: {
            ScanActivity s = (ScanActivity) target;
            // The flag makes sure the result is returned only once; only the first call sets
            // RESULT_OK with the text under ax_scan_result and finishes.
            if (ScanActivity.isResultReturned(s)) break;
            ScanActivity.markResultReturned(s);
            Intent data = new Intent(); data.putExtra("ax_scan_result", (String) payload);
            s.setResult(Activity.RESULT_OK, data); s.finish();
            break;
        }
    }
    }
}
