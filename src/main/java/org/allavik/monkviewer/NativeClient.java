/*
 * Bridges the native session library and the app. Native code calls the on* methods. Audio packets
 * and video frames are posted to the decoder's handler, each kind with its own cap on pending
 * work. State changes go to the UI thread, and video configuration goes to the renderer. The
 * native methods let Java drive a session through the long handle that create returns. The static
 * initializer loads the library before any native method can run.
 */
package org.allavik.monkviewer;

import stream.AudioFrameTask;
import stream.ClientCompanion;
import app.stream.FramePresenter;
import app.stream.SessionListener;
import app.stream.StatusUpdater;
import app.stream.VideoConfig;
import app.stream.VideoDecoder;
import stream.VideoFrameTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * JNI bridge to the native session library. The native side calls the
 * `on*` methods; the method signatures below are the JNI ABI — do not rename or retype.
 */
public final class NativeClient {
    public static final ClientCompanion Companion = new ClientCompanion();

    private final SessionListener listener;

    static {
        System.loadLibrary("monkviewer");
    }

    public NativeClient(SessionListener listener) {
        // Every callback casts this listener to MainActivity, so it must be one.
        this.listener = listener;
    }

    // Called from native code.

    public final void onAudio(byte[] opus, long seq) {
        MainActivity activity = (MainActivity) listener;
        if (activity.streaming) {
            VideoDecoder pipeline = activity.worker;
            if (pipeline != null) {
                // The increment below reserves a slot before the limit is checked, so a rejected
                // packet has to give its slot back.
                AtomicInteger pendingAudio = pipeline.pendingAudio;
                // Packets over 65536 bytes are dropped without setting flushRequested, unlike
                // oversized video frames.
                if (!pipeline.closed.get() && opus.length <= 65536) {
                    // Drop the packet when too many are already queued.
                    if (pendingAudio.incrementAndGet() > 24) {
                        // With 24 packets pending, the 25th raises the count to 25, which exceeds
                        // the limit, and this drops it back to 24.
                        pendingAudio.decrementAndGet();
                        return;
                    }
                    pipeline.decodeHandler.post(new AudioFrameTask(pipeline, opus, seq));
                }
            }
        }
    }

    public final void onState(String state, boolean connected) {
        MainActivity activity = (MainActivity) listener;
        // runOnUiThread makes sure the status update touches the UI only on its own thread.
        activity.runOnUiThread(new StatusUpdater(activity, state, connected));
    }

    public final void onVideoConfig(int codec, int width, int height, byte[] config) {
        MainActivity activity = (MainActivity) listener;
        // Width and height must each be between 1 and 8192 inclusive. Any other value ignores the
        // config.
        if (1 <= width && width < 8193 && 1 <= height && height < 8193) {
            FramePresenter holder = activity.renderer;
            VideoConfig videoConfig = new VideoConfig(codec, width, height, config);
            // The lock makes reading ready and setting pendingConfig one step. A config that
            // arrives while the renderer isn't ready is discarded, not kept.
            synchronized (holder) {
                if (holder.ready) {
                    holder.pendingConfig = videoConfig;
                    holder.present();
                    return;
                }
            }
            return;
        }
    }

    public final void onVideoFrame(byte[] nal, boolean keyframe, long ptsUs) {
        MainActivity activity = (MainActivity) listener;
        if (activity.streaming) {
            VideoDecoder pipeline = activity.worker;
            if (pipeline != null) {
                AtomicInteger pendingVideo = pipeline.pendingVideo;
                if (!pipeline.closed.get()) {
                    // The count is raised even when the size check fails, so both ways of dropping
                    // share the decrement below. With 8 frames pending, a 9th makes the count 9,
                    // is dropped, and leaves the count at 8.
                    if (pendingVideo.incrementAndGet() <= 8 && nal.length <= 8388608) {
                        pipeline.decodeHandler.post(new VideoFrameTask(pipeline, keyframe, nal, ptsUs));
                        return;
                    }
                    // Frame dropped: the queue is full or the frame is too large.
                    pendingVideo.decrementAndGet();
                    // Every video drop, whether from the cap or from size, sets flushRequested.
                    pipeline.flushRequested.set(true);
                }
            }
        }
    }

    public final native boolean connect(long handle, String address, String peerId, String[] candidates, int width, int height, int bitrate);

    /**
     * Returns the handle that connect, poll, key, pointer, disconnect, requestKeyFrame and destroy
     * take.
     */
    public final native long create(String identity);

    /** The compiled-in default relay link. */
    public final native String defaultRelayLink();

    public final native void destroy(long handle);

    public final native void disconnect(long handle);

    public final native String[] discover(int timeout);

    public final native void key(long handle, int code, boolean down);

    public final native void pointer(long handle, int x, int y, int buttons, int wheel);

    public final native void poll(long handle, int timeout);

    public final native void requestKeyFrame(long handle);
}
