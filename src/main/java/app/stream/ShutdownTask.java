/*
 * Tears down a network session (kind 0) or a decoder (other kinds), then stops the owning thread
 * with quitSafely, which lets messages already due run first.
 */
package app.stream;

public final class ShutdownTask implements Runnable {
    public final int kind;
    public final Object target;
    public ShutdownTask(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                NetworkSession network = (NetworkSession) this.target;
                network.disconnect();
                if (network.nativeHandle != 0) {
                    network.client.destroy(network.nativeHandle);
                    // Zeroing the handle after destroy makes every later guarded call skip the
                    // native client.
                    network.nativeHandle = 0;
                }
                network.thread.quitSafely();
                return;
            }
            default: {
                VideoDecoder worker = (VideoDecoder) this.target;
                worker.reset();
                worker.decodeThread.quitSafely();
                return;
            }
        }
    }
}
