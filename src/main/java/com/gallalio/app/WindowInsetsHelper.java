/*
 * Turns off decor fitting so window content draws under the system bars.
 */
package com.gallalio.app;

import android.view.Window;

/** 让窗口内容延伸到系统栏下方。 */
public abstract class WindowInsetsHelper {
    public static void disableFitsSystemWindows(Window window) { window.setDecorFitsSystemWindows(false); }
}
