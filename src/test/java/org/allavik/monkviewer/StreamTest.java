/*
 * Registers a fake AVC decoder that records every compressed frame it receives, then drives a
 * streaming MainActivity through Harness to check surface sizing, codec setup, audio playback,
 * recovery after a dropped frame, and the error path for bad config. Frames and key-frame requests
 * come from background threads, so each check waits with waitFor and drains decodeHandler before
 * reading worker state.
 */
package org.allavik.monkviewer;

import static org.allavik.monkviewer.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** Video config, frames and Opus audio from the remote computer. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /** Each compressed frame that reached the video decoder, in order. */
    private final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void recordDecoderInput() {
        // Runs before each test; the callback copies each input buffer into decoded in arrival
        // order, so byte 4, the NAL header after the 4-byte start code, tells key frames (0x65)
        // from other frames (0x41).
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            decoded.add(frame);
        }));
    }

    /**
     * Reads through a duplicate so the format's own buffer keeps its position, letting later reads
     * see the same bytes.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.remaining()];
        buffer.duplicate().get(result);
        return result;
    }

    /**
     * Counts every "keyframe request" entry in the input log, so callers compare against a count
     * taken beforehand.
     */
    private static long keyFrameRequests(MainActivity activity) {
        return Harness.inputLog(activity).stream().filter("keyframe request"::equals).count();
    }

    @Test
    public void streamFitsSurfaceDecodesFramesAndPlaysAudio() {
        MainActivity activity = Harness.streaming();
        Harness.giveSurface(activity);
        waitFor("frames", () -> decoded.size() >= 2);
        // 1920x1080 fitted into the 320x414 stream view.
        assertEquals(320, activity.surface.getLayoutParams().width);
        // 320 × 1080 / 1920 = 180, keeping the 16:9 ratio at full view width.
        assertEquals(180, activity.surface.getLayoutParams().height);
        MediaFormat format = activity.worker.videoCodec.getInputFormat();
        assertEquals(1920, format.getInteger(MediaFormat.KEY_WIDTH));
        byte[] sps = bytes(format.getByteBuffer("csd-0"));
        byte[] pps = bytes(format.getByteBuffer("csd-1"));
        // csd-0 and csd-1 must each begin with a start code and the SPS (0x67) or PPS (0x68)
        // header.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(sps, 5));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68}, Arrays.copyOf(pps, 5));
        assertEquals(0x65, decoded.get(0)[4]);
        assertEquals(0x41, decoded.get(1)[4]);
        assertTrue(activity.worker.opusDecoder != null);
        waitFor("audio", () -> activity.worker.getAudioTrack() != null);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.worker.getAudioTrack().getPlayState());
    }

    @Test
    public void droppedFrameDropsNonKeyFramesAndAsksForKeyFrameUntilOneComes() {
        MainActivity activity = Harness.streaming();
        Harness.giveSurface(activity);
        waitFor("frames", () -> decoded.size() >= 2);
        NativeClient client = activity.session.client;
        // The remote computer goes quiet, so only the frames below arrive.
        activity.session.handler.post(() -> client.disconnect(activity.session.nativeHandle));
        long before = keyFrameRequests(activity);
        // This frame is expected to be dropped, and dropping it must ask for exactly one key
        // frame.
        client.onVideoFrame(new byte[8388609], false, 0);
        waitFor("request", () -> keyFrameRequests(activity) == before + 1);
        Harness.drain(activity.worker.decodeHandler);
        // Draining first lets queued decode work finish, so the waiting flag reflects the dropped
        // frame.
        assertTrue(activity.worker.frameQueue.waiting);
        int count = decoded.size();
        // A non-key frame while waiting is not decoded but triggers another request.
        client.onVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 1}, false, 1000000);
        waitFor("retry", () -> keyFrameRequests(activity) == before + 2);
        Harness.drain(activity.worker.decodeHandler);
        assertEquals(count, decoded.size());
        client.onVideoFrame(new byte[]{0, 0, 0, 1, 0x65, 2}, true, 2000000);
        client.onVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 3}, false, 3000000);
        // Once the key frame arrives, both it and the frame after it reach the decoder, and
        // waiting is cleared.
        waitFor("key frame", () -> decoded.size() == count + 2);
        assertEquals(0x65, decoded.get(count)[4]);
        assertFalse(activity.worker.frameQueue.waiting);
    }

    @Test
    public void configThatCannotBeSplitEndsStreamWithError() {
        MainActivity activity = Harness.streaming();
        Harness.giveSurface(activity);
        // An SPS without its PPS.
        activity.session.client.onVideoConfig(2, 640, 480, new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e});
        waitFor("error", () -> activity.status.getText().toString().startsWith("Error: "));
        assertFalse(activity.streaming);
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        Harness.drain(activity.worker.decodeHandler);
        // After the decode thread finishes, no video codec is left on the worker.
        assertEquals(null, activity.worker.videoCodec);
    }
}
