/*
 * Holds one video stream setup (codec, frame size and a byte array), which FramePresenter passes
 * to decoder setup and to the UI size update.
 */
package app.stream;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class VideoConfig {
    public final int codec;
    public final int width;
    public final int height;
    public final byte[] data;
    public VideoConfig(int codec, int width, int height, byte[] data) { this.codec = codec; this.width = width; this.height = height; this.data = data; }
    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VideoConfig)) return false;
        VideoConfig that = (VideoConfig) other;
        // Intrinsics.areEqual calls equals on the byte arrays, which compares references, so two
        // configs with identical bytes in different arrays are not equal.
        return this.codec == that.codec && this.width == that.width && this.height == that.height && Intrinsics.areEqual(this.data, that.data);
    }
    @Override public int hashCode() { return ((((Integer.hashCode(this.codec) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height)) * 31 + Arrays.hashCode(this.data); }
    @Override public String toString() { return "VideoConfig(codec=" + this.codec + ", width=" + this.width + ", height=" + this.height + ", data=" + Arrays.toString(this.data) + ")"; }
}
