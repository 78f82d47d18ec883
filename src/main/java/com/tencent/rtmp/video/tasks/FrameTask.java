/*
 * Defers a call on a VideoPipeline: running the task hands the stored pipeline to
 * VideoPipeline$1.access$6300.
 */
package com.tencent.rtmp.video.tasks;

final class FrameTask implements Runnable {
    private final VideoPipeline pipeline;

    private FrameTask(VideoPipeline videoPipeline) {
        this.pipeline = videoPipeline;
    }

    /**
     * Each call returns a new task instance.
     */
    public static Runnable create(VideoPipeline videoPipeline) {
        return new FrameTask(videoPipeline);
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoPipeline$1.access$6300(this.pipeline);
    }
}
