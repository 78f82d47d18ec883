/*
 * Packages a CaptureController and an int into a Runnable that passes both to
 * CaptureController.access$8600 when it is run.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

final class CaptureStepTask implements Runnable {
    private final CaptureController controller;
    private final int index;

    private CaptureStepTask(CaptureController controller, int i) {
        this.controller = controller;
        this.index = i;
    }

    public static Runnable create(CaptureController controller, int i) {
        return new CaptureStepTask(controller, i);
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The index is fixed when the task is created, so a later run still uses the value given
        // to create.
        CaptureController.access$8600(this.controller, this.index);
    }
}
