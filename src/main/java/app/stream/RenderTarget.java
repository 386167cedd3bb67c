/*
 * Pairs a surface with a generation number and compares by both, so the same surface given a new
 * generation counts as a different target in FramePresenter's repeat check.
 */
package app.stream;

import kotlin.jvm.internal.Intrinsics;

public final class RenderTarget {
    public final android.view.Surface surface;
    public final int generation;
    public RenderTarget(android.view.Surface surface, int generation) { this.surface = surface; this.generation = generation; }
    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RenderTarget)) return false;
        RenderTarget that = (RenderTarget) other;
        return Intrinsics.areEqual(this.surface, that.surface) && this.generation == that.generation;
    }
    /**
     * hashCode uses the same two fields as equals, so equal targets hash alike.
     */
    @Override public int hashCode() { return (this.surface.hashCode() * 31) + Integer.hashCode(this.generation); }
    @Override public String toString() { return "RenderTarget(surface=" + this.surface + ", generation=" + this.generation + ")"; }
}
