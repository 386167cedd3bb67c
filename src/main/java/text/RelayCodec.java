/*
 * String helpers with no state: one trims user text, the other cuts a discovery entry at its first
 * '|'. Example: "h1|Alpha" gives "h1", and "h2" stays "h2".
 */
package text;

import kotlin.text.StringsKt;

public final class RelayCodec {
    private RelayCodec() { }
    /**
     * The text without surrounding white space.
     */
    public static CharSequence normalize(String text) { return StringsKt.trim((CharSequence) text); }
    /**
     * The id of a discovery entry "id|name", or the whole entry when it has no '|'.
     */
    public static String hostId(String entry) {
        int separator = entry.indexOf('|');
        return separator == -1 ? entry : entry.substring(0, separator);
    }
}
