// Stand-in for an internal class of the TRTC SDK's video pipeline, which its served jar does not
// hold. FrameTask pushes a frame through this accessor.
package com.tencent.rtmp.video.tasks;

class VideoPipeline$1 {
    static void access$6300(VideoPipeline pipeline) {
        pipeline.frameCount++;
    }
}
