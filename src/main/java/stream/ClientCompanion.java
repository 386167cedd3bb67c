package stream;

/**
 * The type of NativeClient.Companion.
 */
public final class ClientCompanion {
}
