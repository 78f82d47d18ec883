// Stand-in for an internal class of the TRTC SDK's video pipeline, which its served jar does not
// hold. It counts the frames that FrameTask pushes through VideoPipeline$1.
package com.tencent.rtmp.video.tasks;

class VideoPipeline {
    int frameCount;
}
