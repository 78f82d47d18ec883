// Stand-in for an internal class of the TRTC SDK's capture, which its served jar does not hold.
// CaptureStepTask runs a capture step through this accessor; it keeps the step last run.
package com.tencent.liteav.videoproducer.capture.tasks;

class CaptureController {
    int currentStep = -1;

    static void access$8600(CaptureController controller, int step) {
        controller.currentStep = step;
    }
}
