/*
 * Maps a string either to its normalized relay form as text (kind 0) or to whether it is non-empty
 * (other kinds).
 */
package app.stream;

import text.RelayCodec;

public final class StringMapper {
    public final int kind;
    public StringMapper(int kind) { this.kind = kind; }
    public final Object transform(Object value) {
        switch (this.kind) {
            case 0: { return RelayCodec.normalize((String) value).toString(); }
            default: { return Boolean.valueOf(((String) value).length() > 0); }
        }
    }
}
