/*
 * Turns characters, screen positions and byte streams into the values an input and streaming layer
 * needs. keyFor maps a character to a key code plus a shift flag. toAbsolute maps a view position
 * into a 0..65535 grid, using clampUnsigned16 for the bounds. splitParameterSets scans a byte
 * stream for start codes, cuts out the units between them and, by mode, keeps certain unit types,
 * joining each group with concat and wrapping the result with listOf. Every member is static and
 * no state is kept.
 */
package app.input;

import app.stream.KeyMapping;
import app.stream.Point;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class HidUtil {
    // Maps a character to its key code and whether shift is held; null when it has no key.
    public static KeyMapping keyFor(char c) {
        // The ranges are half-open, so this covers 'a' to 'z': 'a' (97) gives 4 and 'z' gives 29.
        if ('a' <= c && c < '{') {
            return new KeyMapping(c - 93, false);
        }
        // Upper case reuses the lower-case codes with shift set: 'A' (65) minus 61 is also 4.
        if ('A' <= c && c < '[') {
            return new KeyMapping(c - 61, true);
        }
        // '1' (49) gives 30 and '9' gives 38; '0' is handled apart because it comes after '9' with
        // code 39.
        if ('1' <= c && c < ':') {
            return new KeyMapping(c - 19, false);
        }
        if (c == '0') {
            return new KeyMapping(39, false);
        }
        // Key codes for the punctuation keys, in the order of both strings below
        int[] punctuationCodes = {45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 56};
        // Both strings line up index by index with punctuationCodes, so a character and its
        // shifted partner get the same code: '[' and '{' both sit at index 2, giving code 47.
        int plainIndex = "-=[]\\;'`,./".indexOf(c, 0);
        if (plainIndex >= 0) {
            return new KeyMapping(punctuationCodes[plainIndex], false);
        }
        int shiftedIndex = "_+{}|:\"~<>?".indexOf(c, 0);
        if (shiftedIndex >= 0) {
            return new KeyMapping(punctuationCodes[shiftedIndex], true);
        }
        // Shifted digit-row symbols reuse the digit codes: '!' at index 0 gives 30, the same as
        // '1', and '(' at index 8 gives 38, the same as '9'.
        int digitIndex = "!@#$%^&*()".indexOf(c, 0);
        if (digitIndex >= 0) {
            return new KeyMapping(digitIndex + 30, true);
        }
        if (c == '\t') {
            return new KeyMapping(43, false);
        }
        // Both line-ending characters map to the same key, so "\r\n" produces two presses.
        if (c == '\n' || c == '\r') {
            return new KeyMapping(40, false);
        }
        if (c == ' ') {
            return new KeyMapping(44, false);
        }
        return null;
    }

    /**
     * Pins a value into 0..65535, so -5 gives 0 and 70000 gives 65535.
     */
    public static final int clampUnsigned16(int i) {
        if (i < 0) {
            return 0;
        }
        return i > 65535 ? 65535 : i;
    }

    /**
     * Returns null when mode is neither 1 nor 2, or when a required unit type is missing;
     * otherwise each returned array is a run of units, each starting with 00 00 00 01.
     */
    public static List<byte[]> splitParameterSets(int mode, byte[] data) {
        byte[] joined;
        IntRange typeRange;
        // Find the 3- and 4-byte start codes
        ArrayList startCodes = new ArrayList();
        int pos = 0;
        while (true) {
            int third = pos + 2;
            if (third >= data.length) {
                break;
            }
            // A 3-byte code is 00 00 01; a 4-byte code is 00 00 00 01 and needs pos+3 in range.
            // For 00 00 00 01 at pos 0, data[2] is 0 so the length is not 3, and data[3] is 1 so
            // the length is 4. Skipping past a match keeps its zeros from being read again.
            int codeLength = (data[pos] == 0 && data[pos + 1] == 0)
                    ? (data[third] == 1 ? 3 : (pos + 3 >= data.length || data[third] != 0 || data[pos + 3] != 1) ? 0 : 4)
                    : 0;
            if (codeLength > 0) {
                startCodes.add(new Pair(Integer.valueOf(pos), Integer.valueOf(codeLength)));
                pos += codeLength;
            } else {
                pos++;
            }
        }
        // Cut the units between start codes, each with a 4-byte start code in front
        ArrayList units = new ArrayList();
        int index = 0;
        for (Object obj : startCodes) {
            int nextIndex = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Pair pair = (Pair) obj;
            int start = ((Number) pair.component1).intValue();
            int prefixLength = ((Number) pair.component2).intValue();
            // A unit runs up to the next start code or to the end of data; bytes before the first
            // start code never belong to a unit.
            int end = nextIndex < startCodes.size() ? ((Number) ((Pair) startCodes.get(nextIndex)).component1).intValue() : data.length;
            // Units with no bytes between two codes are dropped, which also means every kept unit
            // has a byte at index 4 for the type checks below.
            byte[] unit = end > start + prefixLength ? new byte[]{0, 0, 0, 1} : null;
            if (unit != null) {
                int length = data.length;
                if (end > length) {
                    throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + length + ").");
                }
                byte[] copyOfRange = Arrays.copyOfRange(data, start + prefixLength, end);
                int copyLength = copyOfRange.length;
                // Prefixing with the 4-byte form makes units found with a 3-byte code look the
                // same as the rest.
                byte[] withPrefix = Arrays.copyOf(unit, 4 + copyLength);
                System.arraycopy(copyOfRange, 0, withPrefix, 4, copyLength);
                unit = withPrefix;
            }
            if (unit != null) {
                units.add(unit);
            }
            index = nextIndex;
        }
        if (mode == 1) {
            // Units of types 32 to 34 must all be present
            ArrayList groups = new ArrayList();
            typeRange = new IntRange(32, 34);
            IntIterator iterator = typeRange.iterator();
            while (iterator.hasNext()) {
                // The type is bits 1 to 6 of the first byte after the prefix: 0x40 gives (64 &
                // 126) >> 1 = 32.
                int type = iterator.nextInt();
                ArrayList matching = new ArrayList();
                for (Object candidate : units) {
                    if (((((byte[]) candidate)[4] & 126) >> 1) == type) {
                        matching.add(candidate);
                    }
                }
                groups.add(matching);
            }
            // A single missing type among 32, 33 and 34 is enough to return null.
            if (!groups.isEmpty()) {
                Iterator it = groups.iterator();
                while (it.hasNext()) {
                    if (((List) it.next()).isEmpty()) {
                        return null;
                    }
                }
            }
            // Units are joined in type order 32, 33, 34 into one array, keeping stream order
            // within each type.
            ArrayList flattened = new ArrayList();
            Iterator it2 = groups.iterator();
            while (it2.hasNext()) {
                Iterable group = (Iterable) it2.next();
                if (group instanceof Collection) {
                    flattened.addAll((Collection) group);
                    continue;
                }
                for (Object element : group) {
                    flattened.add(element);
                }
            }
            joined = concat(flattened);
            return Collections.singletonList(joined);
        }
        if (mode != 2) {
            return null;
        }
        ArrayList typeSevenUnits = new ArrayList();
        for (Object candidate : units) {
            // Here the type is the low five bits: 0x67 is 103, and 103 & 31 is 7; 0x68 gives 8.
            if ((((byte[]) candidate)[4] & 31) == 7) {
                typeSevenUnits.add(candidate);
            }
        }
        ArrayList typeEightUnits = new ArrayList();
        for (Object candidate : units) {
            if ((((byte[]) candidate)[4] & 31) == 8) {
                typeEightUnits.add(candidate);
            }
        }
        if (typeSevenUnits.isEmpty() || typeEightUnits.isEmpty()) {
            return null;
        }
        // The result holds two arrays: all type-7 units joined, then all type-8 units joined.
        return listOf(new byte[][]{concat(typeSevenUnits), concat(typeEightUnits)});
    }

    /**
     * Grows the result with one copy per part; an empty list gives an empty array.
     */
    public static final byte[] concat(ArrayList parts) {
        byte[] result = new byte[0];
        for (Object part : parts) {
            byte[] bytes = (byte[]) part;
            int length = result.length;
            int partLength = bytes.length;
            result = Arrays.copyOf(result, length + partLength);
            System.arraycopy(bytes, 0, result, length, partLength);
        }
        return result;
    }

    /**
     * A non-empty call returns a fixed-size list backed by the given array.
     */
    public static List listOf(Object... elements) {
        if (elements.length > 0) {
            return Arrays.asList(elements);
        }
        return Collections.emptyList();
    }

    // Maps a point in the view to 0..65535 coordinates inside the centered, scaled source area; null when outside.
    public static Point toAbsolute(float x, float y, int viewWidth, int viewHeight, int sourceWidth, int sourceHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }
        // Only infinite coordinates exceed Float.MAX_VALUE in absolute value, so this rejects
        // them.
        if (Math.abs(x) > Float.MAX_VALUE || Math.abs(y) > Float.MAX_VALUE) {
            return null;
        }
        // Taking the smaller ratio makes the whole source fit, leaving bars on one axis. For a
        // 1000x500 view and a 1920x1080 source, scale is about 0.463, the area is about 889x500
        // and left is about 55.6.
        float scale = Math.min((float) viewWidth / sourceWidth, (float) viewHeight / sourceHeight);
        float scaledWidth = sourceWidth * scale;
        float scaledHeight = sourceHeight * scale;
        float left = (viewWidth - scaledWidth) / 2.0f;
        float top = (viewHeight - scaledHeight) / 2.0f;
        // Points on the bars return null; points exactly on the edges count as inside.
        if (x < left || x > left + scaledWidth || y < top || y > top + scaledHeight) {
            return null;
        }
        // Continuing the example, x = 500 gives (500 - 55.6) * 65535 / 889, about 32767.5, which
        // rounds to 32768.
        float scaledX = ((x - left) * 65535.0f) / scaledWidth;
        // A NaN coordinate gets past the earlier checks, since every comparison with NaN is false,
        // and it fails here.
        if (Float.isNaN(scaledX)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // Clamping keeps rounding at the far edge within 0..65535.
        int absoluteX = clampUnsigned16(Math.round(scaledX));
        float scaledY = ((y - top) * 65535.0f) / scaledHeight;
        if (Float.isNaN(scaledY)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        int absoluteY = clampUnsigned16(Math.round(scaledY));
        return new Point(absoluteX, absoluteY);
    }
}
