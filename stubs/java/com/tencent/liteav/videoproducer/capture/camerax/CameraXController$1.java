// Stand-in for an internal class of the TRTC SDK's camera capture, which its served jar does not
// hold. CaptureResultTask hands it a capture result through this accessor; it keeps the latest.
package com.tencent.liteav.videoproducer.capture.camerax;

import android.hardware.camera2.TotalCaptureResult;

class CameraXController$1 {
    TotalCaptureResult latestResult;

    static void access$6300(CameraXController$1 controller, TotalCaptureResult result) {
        controller.latestResult = result;
    }
}
