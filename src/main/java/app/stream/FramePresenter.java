/*
 * Pushes the newest video configuration and render surface to the decoder and skips repeats.
 * Callers set pendingConfig, pendingTarget and ready; present then posts decoder setup to the
 * decoder thread and the new remote size to the UI thread.
 */
package app.stream;

import org.allavik.monkviewer.MainActivity;

public final class FramePresenter {
    public final MainActions owner;
    public VideoConfig presentedConfig;
    public Object presentedTarget;
    public VideoConfig pendingConfig;
    public Object pendingTarget;
    public boolean ready;
    public FramePresenter(MainActions owner) { this.owner = owner; }
    /**
     * Clearing the presented pair makes the next present call send setup again; pendingTarget is
     * kept.
     */
    public final synchronized void reset() { this.ready = false; this.pendingConfig = null; this.presentedConfig = null; this.presentedTarget = null; }
    public final void present() {
        VideoConfig config;
        Object target;
        // The config repeat test is by reference while the target uses equals, so a new
        // RenderTarget generation on the same surface still counts as a change.
        if (!this.ready || (config = this.pendingConfig) == null || (target = this.pendingTarget) == null || (config == this.presentedConfig && target.equals(this.presentedTarget))) return;
        // The pair is recorded before the streaming and surface checks, so a pair skipped below is
        // not tried again until one side changes or reset runs.
        this.presentedConfig = config;
        this.presentedTarget = target;
        MainActivity activity = this.owner.activity;
        RenderTarget render = (RenderTarget) target;
        if (!activity.streaming || !render.surface.isValid()) return;
        VideoDecoder worker = activity.worker;
        if (worker != null) {
            DecoderSetupAction setup = new DecoderSetupAction(worker, config.width, config.height, config.codec, config.data, render.surface);
            // Setup is queued only while the decoder is not closed, but the size update always goes
            // to the UI thread.
            if (!worker.closed.get()) {
                worker.decodeHandler.post(new MainTask(worker, setup, 5));
            }
            activity.runOnUiThread(new MainTask(activity, config, 1));
        }
    }
}
