/*
 * Turns a stream of deltas into whole steps, clamping each input to plus or minus 8, scaling it by
 * 120 and carrying the remainder between calls so small inputs add up.
 */
package app.stream;

public final class FractionalScaler {
    public double fraction;
    public final int advance(double value) {
        // Non-finite input is ignored.
        if (!(Math.abs(value) <= Double.MAX_VALUE)) return 0;
        double clamped = Math.min(Math.max(value, -8.0d), 8.0d);
        double scaled = this.fraction + (clamped * 120.0d);
        // The cast truncates toward zero: 0.01 gives 1.2, returning 1 and keeping 0.2; a second
        // 0.01 gives 1.4, returning 1 again.
        int whole = (int) scaled;
        this.fraction = scaled - whole;
        return whole;
    }
}
