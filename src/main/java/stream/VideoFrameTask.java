/*
 * Runs on the decoder thread. It decrements pendingVideo, then drops the frame when the decoder is
 * not running, or when FrameQueue is waiting and this is not a key frame. Otherwise it appends the
 * frame to videoFrames.
 */
package stream;

import app.stream.EncodedFrame;
import app.stream.FrameQueue;
import app.stream.VideoDecoder;

/**
 * Queues one video frame on the decoder thread. While the decoder waits for a key frame, other
 * frames are dropped.
 */
public final class VideoFrameTask implements Runnable {
    public final VideoDecoder pipeline;
    public final boolean keyframe;
    public final byte[] nal;
    public final long ptsUs;
    public VideoFrameTask(VideoDecoder pipeline, boolean keyframe, byte[] nal, long ptsUs) { this.pipeline = pipeline; this.keyframe = keyframe; this.nal = nal; this.ptsUs = ptsUs; }
    @Override
    public final void run() {
        VideoDecoder pipeline = this.pipeline;
        pipeline.pendingVideo.decrementAndGet();
        FrameQueue timing = pipeline.frameQueue;
        if (!pipeline.running || (timing.waiting && !this.keyframe)) return;
        // Clearing waiting here makes the next FrameQueue.update stop asking for key frames.
        if (this.keyframe) timing.waiting = false;
        pipeline.videoFrames.add(new EncodedFrame(this.nal, this.ptsUs, this.keyframe));
    }
}
