/*
 * Drives two repeating loops chosen by kind. Kind 0 polls the native network client and reposts
 * itself at once while the session runs; any other kind runs one decoder tick every 4 ms on the
 * decoder thread while the decoder runs. An exception in either loop becomes an error message for
 * the UI.
 */
package app.stream;

import org.allavik.monkviewer.MainActivity;

public final class PollTask implements Runnable {
    public final int kind;
    public final Object target;
    public PollTask(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                NetworkSession net = (NetworkSession) this.target;
                if (!net.running || net.nativeHandle == 0) return;
                try {
                    net.client.poll(net.nativeHandle, 10);
                } catch (Exception error) {
                    // disconnect clears running, so the check below ends the loop after a failed
                    // poll.
                    net.disconnect();
                    MainActivity activity = net.activity;
                    activity.runOnUiThread(new StatusUpdater(activity, "Error: Network processing failed", false));
                }
                if (net.running) net.handler.post(this);
                return;
            }
            default: {
                VideoDecoder worker = (VideoDecoder) this.target;
                FrameQueue timing = worker.frameQueue;
                java.util.ArrayDeque inputQueue = worker.videoFrames;
                if (!worker.running) return;
                try {
                    // getAndSet(false) consumes one flush request: queued input frames are dropped
                    // and the frame queue is told to reset and resync before the normal update.
                    if (worker.flushRequested.getAndSet(false)) {
                        inputQueue.clear();
                        long now = VideoDecoder.nowMillis();
                        timing.resetPending = true;
                        timing.resyncPending = true;
                        timing.update(now);
                    }
                    timing.update(VideoDecoder.nowMillis());
                    android.media.MediaCodec videoDecoder = worker.videoCodec;
                    if (videoDecoder != null) {
                        VideoDecoder.feedInput(worker, videoDecoder, inputQueue);
                        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
                        // Only the newest decoded frame is rendered; older ones are dropped.
                        int lastBuffer = -1;
                        // Up to 12 dequeues per tick. INFO_TRY_AGAIN_LATER ends the loop; other
                        // negative statuses only use up an attempt.
                        for (int attempts = 0; attempts < 12; attempts++) {
                            int status = videoDecoder.dequeueOutputBuffer(info, 0L);
                            if (status >= 0) {
                                // For example statuses 3, then 5, then INFO_TRY_AGAIN_LATER
                                // release buffer 3 without rendering and render buffer 5 below.
                                if (lastBuffer >= 0) videoDecoder.releaseOutputBuffer(lastBuffer, false);
                                lastBuffer = status;
                            } else if (status == android.media.MediaCodec.INFO_TRY_AGAIN_LATER) {
                                break;
                            }
                        }
                        // Releasing with true sends the buffer to the decoder's output surface.
                        if (lastBuffer >= 0) videoDecoder.releaseOutputBuffer(lastBuffer, true);
                    }
                    android.media.MediaCodec audioDecoder = worker.opusDecoder;
                    if (audioDecoder != null) {
                        VideoDecoder.feedInput(worker, audioDecoder, worker.audioFrames);
                        VideoDecoder.drainOutput(worker, audioDecoder);
                    }
                } catch (Exception error) {
                    // The decoder is reset and the listener gets "Error: " followed by the
                    // exception message, or a fixed text when the message is null.
                    worker.reset();
                    MainActions listener = worker.listener;
                    String message = error.getMessage();
                    listener.onResult("Error: " + (message != null ? message : "Stream decoder failed"));
                }
                // The repost happens only if running is still set after the tick, so clearing
                // running ends the loop.
                if (worker.running) worker.decodeHandler.postDelayed(this, 4L);
                return;
            }
        }
    }
}
