/*
 * Result of HidUtil.keyFor, which returns null instead for characters it cannot type.
 */
package app.stream;

/**
 * The HID usage that types a character, and whether Shift is held with it.
 */
public final class KeyMapping {
    public final int keyCode;
    public final boolean shifted;
    public KeyMapping(int keyCode, boolean shifted) { this.keyCode = keyCode; this.shifted = shifted; }
}
