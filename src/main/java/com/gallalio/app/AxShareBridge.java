/*
 * Turns a base64 PNG from the page, plain or as a data URL, into a Bitmap. The Bitmap is written
 * to the shared Pictures collection, or to a private cache file if that write throws. saveImage
 * counts only a gallery write as success. shareImage hands whichever URI results to a system share
 * chooser. readClipboard returns the first clipboard item as text.
 */
package com.gallalio.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.File;

public final class AxShareBridge {
    private AxShareBridge() {}

    /**
     * Returns "" when there is no clip, the first item has no text, or any call throws.
     */
    public static String readClipboard(android.content.Context ctx) {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                android.content.ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence csq = clip.getItemAt(0).getText();
                    if (csq != null) return csq.toString();
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }

    public static boolean saveImage(android.content.Context ctx, String base64Png) {
        if (base64Png == null || base64Png.length() == 0) return false;
        try {
            // Strips a data-URL header, so "data:image/png;base64,iVBOR..." decodes only the part
            // after the first comma. A string without the "data:" prefix is decoded whole.
            int comma = base64Png.indexOf(',');
            String b64 = (base64Png.startsWith("data:") && comma > 0) ? base64Png.substring(comma + 1) : base64Png;
            // Malformed base64 throws and is caught below as false; undecodable image bytes make
            // decodeByteArray return null.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) return false;
            Uri uri = saveImageToGallery(ctx, bmp);
            // The private-cache fallback (a file URI) is not in the gallery.
            return uri != null && !"file".equals(uri.getScheme());
        } catch (Throwable t) {
            return false;
        }
    }

    private static Uri saveImageToGallery(android.content.Context ctx, Bitmap bmp) {
        Uri uri = null;
        try {
            String name = "aixiao-invite-" + System.currentTimeMillis() + ".png";
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
            int sdk = android.os.Build.VERSION.SDK_INT;
            // On Android 10 and later the row is placed under Pictures/爱笑 and marked pending while
            // bytes are written; the block after the write clears the flag so the image becomes
            // visible.
            if (sdk >= android.os.Build.VERSION_CODES.Q) {
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/爱笑");
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
            }
            Uri collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = ctx.getContentResolver().insert(collection, values);
            if (uri == null) return null;
            try (java.io.OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                if (os == null) return null;
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
            }
            if (sdk >= android.os.Build.VERSION_CODES.Q) {
                values.clear();
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                ctx.getContentResolver().update(uri, values, null, null);
            }
            return uri;
        } catch (Throwable t) {
            // Removes the partly written gallery row before falling back, so a failed write does
            // not leave an empty entry.
            if (uri != null) try { ctx.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
            return saveToPrivateCache(ctx, bmp);
        }
    }

    private static Uri saveToPrivateCache(android.content.Context ctx, Bitmap bmp) {
        try {
            File dir = new File(ctx.getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "aixiao-invite-" + System.currentTimeMillis() + ".png");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            return Uri.fromFile(file);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean shareImage(android.content.Context ctx, String base64Png) {
        try {
            if (base64Png == null || base64Png.length() == 0) return false;
            int comma = base64Png.indexOf(',');
            String b64 = (base64Png.startsWith("data:") && comma > 0) ? base64Png.substring(comma + 1) : base64Png;
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) return false;
            Uri uri = saveImageToGallery(ctx, bmp);
            if (uri == null) return false;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "分享到");
            // NEW_TASK lets the chooser start from a context that may not be an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
            return true;
        } catch (Throwable t) {
            // The toast appears only when something throws; early false returns stay silent.
            try { android.widget.Toast.makeText(ctx, "分享失败，请保存海报后手动发送", android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable ignore2) {}
            return false;
        }
    }
}
