/*
 * Runnable that hands its GuardService to the static GuardService.runLoop when run; kind is
 * stored, but every value takes the same single branch.
 */
package com.gallalio.app;

/** 转发到 GuardService.runLoop 的 Runnable。 */
public final class GuardRunnable implements Runnable {
    public final GuardService service;
    public final int kind; // 任务编号；各编号行为相同
    public GuardRunnable(GuardService service, int kind) { this.service = service; this.kind = kind; }
    @Override
    public final void run() {
        switch (kind) {
            default:
                GuardService.runLoop(service);
                break;
        }
    }
}
