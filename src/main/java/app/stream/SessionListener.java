package app.stream;

/**
 * What NativeClient reports to; MainActivity is the one listener.
 */
public interface SessionListener {
}
