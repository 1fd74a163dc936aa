/*
 * Forwards a native string to MainActivity on run, picked by kind.
 */
package com.gallalio.app;

// 把原生回调交给 MainActivity：kind 0=onNativeSession(null 视为空串) 其他=onThemeModeChanged(value=="dark")。
public final class AxNativeCallbackRunnable implements Runnable {
    public final int kind;
    public final String value;
    public final AxNative owner;
    public AxNativeCallbackRunnable(AxNative owner, String value, int kind) { this.kind = kind; this.owner = owner; this.value = value; }
    @Override public final void run() {
        switch (kind) {
            case 0: AxNative.activityOf(owner).onNativeSession(value == null ? "" : value); return;
            // Any value other than exactly "dark", null included, switches to the non-dark mode.
            default: AxNative.activityOf(owner).onThemeModeChanged("dark".equals(value)); return;
        }
    }
}
