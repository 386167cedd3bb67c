/*
 * Posted to the decoder thread with one packet. It lowers pendingAudio before the decoder check,
 * so a dropped packet still lowers the count. Example: sequence 50 gives 50 × 20000 = 1,000,000
 * us, one second.
 */
package stream;

import app.stream.EncodedFrame;
import app.stream.VideoDecoder;

/**
 * Queues one Opus packet on the decoder thread, timed from its sequence number at 20 ms a packet.
 */
public final class AudioFrameTask implements Runnable {
    public final VideoDecoder pipeline;
    public final byte[] opus;
    public final long seq;
    public AudioFrameTask(VideoDecoder pipeline, byte[] opus, long seq) { this.pipeline = pipeline; this.opus = opus; this.seq = seq; }
    @Override
    public final void run() {
        VideoDecoder pipeline = this.pipeline;
        pipeline.pendingAudio.decrementAndGet();
        if (pipeline.opusDecoder != null) pipeline.audioFrames.add(new EncodedFrame(this.opus, this.seq * 20000L, false));
    }
}
