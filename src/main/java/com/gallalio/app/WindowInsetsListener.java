/*
 * Reads the system bar heights on each insets dispatch and applies them in two places: the top
 * height as padding on MainActivity's root view, and the bottom height as padding injected into
 * the web page. API 30 and later use the typed Insets API and older versions use the deprecated
 * getters. If reading fails, both heights stay 0.
 */
package com.gallalio.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
  public final MainActivity activity;

    public WindowInsetsListener(MainActivity a) {
        activity = a;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int top = 0, bottom = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                top = bars.top; bottom = bars.bottom;
            } else {
                //noinspection deprecation
                top = insets.getSystemWindowInsetTop();
                //noinspection deprecation
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {}
        // 顶部状态栏高度：根视图顶部内缩
        if (MainActivity.getRootView(activity) != null && MainActivity.getRootView(activity).getPaddingTop() != top) {
            // Padding is set only when the top height changes, which avoids a relayout on every
            // dispatch; left, right and bottom padding are always forced to 0.
            MainActivity.getRootView(activity).setPadding(0, top, 0, 0);
        }
        // 底部系统栏高度 → 网页底部内边距
        MainActivity.injectInsetsFrom(activity, bottom, false);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
