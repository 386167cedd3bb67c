/*
 * Builds and starts the platform video decoder for one stream configuration, then hands the worker
 * over to its drain loop. run resets the worker, splits the configuration bytes into parameter
 * sets through HidUtil, and stores each set in the format as csd-0, csd-1 and so on. It then
 * creates, configures and starts the codec on the given surface. Any failure resets the worker
 * again and sends an "Error: " message to its listener, so neither audio nor the drain task
 * starts.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

import action.Action;
import app.input.HidUtil;
import kotlin.Unit;

/**
 * Sets the decoder up on the decoder thread for a config and a surface: codec 1 is HEVC, 2 H.264.
 */
public final class DecoderSetupAction implements Action {
    public final VideoDecoder worker;
    public final int width;
    public final int height;
    public final int codec;
    public final byte[] data;
    public final Surface surface;
    public DecoderSetupAction(VideoDecoder worker, int width, int height, int codec, byte[] data, Surface surface) { this.worker = worker; this.width = width; this.height = height; this.codec = codec; this.data = data; this.surface = surface; }
    @Override
    public final Object run() {
        VideoDecoder worker = this.worker;
        // Clears any decoder left from an earlier setup before a new one is made.
        worker.reset();
        try {
            List<byte[]> csd = HidUtil.splitParameterSets(this.codec, this.data);
            if (csd == null) throw new IllegalArgumentException("Unsupported video configuration");
            // Codec 3 never gets here: the tests show splitParameterSets returns null for it,
            // which throws above.
            String type = this.codec == 1 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            MediaFormat format = MediaFormat.createVideoFormat(type, this.width, this.height);
            for (int index = 0; index < csd.size(); index++) format.setByteBuffer("csd-" + index, ByteBuffer.wrap(csd.get(index)));
            // Kept at once, so a reset releases it when configure or start fails.
            MediaCodec decoder = MediaCodec.createDecoderByType(type);
            worker.videoCodec = decoder;
            decoder.configure(format, this.surface, null, 0);
            decoder.start();
        } catch (Exception error) {
            worker.reset();
            String message = error.getMessage();
            worker.listener.onResult("Error: " + (message != null ? message : "Video decoder unavailable"));
            return Unit.INSTANCE;
        }
        worker.startOpusDecoder();
        // running must be true before drainTask is posted, because VideoFrameTask drops every
        // frame while it is false.
        worker.running = true;
        worker.decodeHandler.post(worker.drainTask);
        return Unit.INSTANCE;
    }
}
