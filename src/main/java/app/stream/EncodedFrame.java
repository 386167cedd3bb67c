/*
 * Immutable holder for one packet's bytes, its presentation time in microseconds and its key-frame
 * flag, filled in by the audio and video frame tasks.
 */
package app.stream;

/**
 * One compressed frame waiting for a decoder input buffer.
 */
public final class EncodedFrame {
    public final byte[] data;
    public final long timeUs;
    public final boolean keyFrame;
    public EncodedFrame(byte[] data, long timeUs, boolean keyFrame) { this.data = data; this.timeUs = timeUs; this.keyFrame = keyFrame; }
}
