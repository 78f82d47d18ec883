/*
 * Wraps a camera capture result and its controller in a Runnable, so the result can be handed to
 * CameraXController$1.access$6300 later on whichever thread runs the task.
 */
package com.tencent.liteav.videoproducer.capture.camerax;

import android.hardware.camera2.TotalCaptureResult;

final class CaptureResultTask implements Runnable {
    private final CameraXController$1 controller;
    private final TotalCaptureResult result;

    private CaptureResultTask(CameraXController$1 cameraXController, TotalCaptureResult totalCaptureResult) {
        this.controller = cameraXController;
        this.result = totalCaptureResult;
    }

    /**
     * Callers must use this factory because the constructor is private, and each call returns a
     * new task.
     */
    public static Runnable create(CameraXController$1 cameraXController, TotalCaptureResult totalCaptureResult) {
        return new CaptureResultTask(cameraXController, totalCaptureResult);
    }

    @Override // java.lang.Runnable
    public final void run() {
        CameraXController$1.access$6300(this.controller, this.result);
    }
}
