/*
 * Built by HidUtil.toAbsolute, which returns null instead for points outside the picture.
 */
package app.stream;

/**
 * A position on the remote screen, 0..65535 on each axis.
 */
public final class Point {
    public final int x;
    public final int y;
    public Point(int x, int y) { this.x = x; this.y = y; }
}
