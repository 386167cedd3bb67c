/*
 * Tests that pin HidUtil's key table, its touch-to-screen mapping, FractionalScaler's wheel steps
 * and the splitting of parameter sets. Each test checks the values at the edges of a range and the
 * inputs that must be rejected.
 */
package app.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.stream.FractionalScaler;
import app.stream.KeyMapping;
import app.stream.Point;

import java.util.List;

import org.junit.Test;

/** The rules under keys, touch, the wheel and the video config. */
public class HidUtilTest {
    private static String mapped(char c) {
        KeyMapping mapping = HidUtil.keyFor(c);
        // Joins the usage and the Shift flag into one string so a single assertEquals checks both;
        // for example 'A' gives "4+shift", and an untypable character stays null.
        return mapping == null ? null : mapping.keyCode + (mapping.shifted ? "+shift" : "");
    }

    @Test
    public void keyForMapsTheEdgesOfEachRange() {
        assertEquals("4", mapped('a'));
        assertEquals("29", mapped('z'));
        assertEquals("4+shift", mapped('A'));
        assertEquals("29+shift", mapped('Z'));
        assertEquals("30", mapped('1'));
        assertEquals("38", mapped('9'));
        // Digits 1 to 9 are usages 30 to 38, and 0 comes after them at 39.
        assertEquals("39", mapped('0'));
        assertEquals("45", mapped('-'));
        assertEquals("56", mapped('/'));
        assertEquals("45+shift", mapped('_'));
        assertEquals("56+shift", mapped('?'));
        // Shifted symbols reuse the key under them on a US layout: '!' is Shift+1 (30) and ')' is
        // Shift+0 (39).
        assertEquals("30+shift", mapped('!'));
        assertEquals("39+shift", mapped(')'));
        assertEquals("43", mapped('\t'));
        assertEquals("40", mapped('\r'));
        assertEquals("44", mapped(' '));
        // Characters outside the table, such as an accented letter or DEL, give null.
        assertNull(mapped('\u00e9'));
        assertNull(mapped('\u007f'));
    }

    @Test
    public void toAbsoluteMapsTheFittedAreaAndRejectsTheBars() {
        // A 1000x500 view shows 1920x1080 as 888.9x500 from x = 55.6.
        Point middle = HidUtil.toAbsolute(500, 250, 1000, 500, 1920, 1080);
        // The centre of the picture lands on the midpoint of 0..65535 on both axes.
        assertEquals(32768, middle.x);
        assertEquals(32768, middle.y);
        // The right edge of the picture (1000 − 55.56) and the bottom edge reach the maximum,
        // 65535.
        Point corner = HidUtil.toAbsolute(1000 - 55.56f, 500, 1000, 500, 1920, 1080);
        assertEquals(65535, corner.x);
        assertEquals(65535, corner.y);
        assertEquals(0, HidUtil.toAbsolute(55.56f, 0, 1000, 500, 1920, 1080).x);
        // x = 50 lies in the left bar, which ends at 55.56, and y = 501 is below the view; both
        // give null.
        assertNull(HidUtil.toAbsolute(50, 250, 1000, 500, 1920, 1080));
        assertNull(HidUtil.toAbsolute(500, 501, 1000, 500, 1920, 1080));
        // A view of zero width and an infinite coordinate give null as well.
        assertNull(HidUtil.toAbsolute(500, 250, 0, 500, 1920, 1080));
        assertNull(HidUtil.toAbsolute(Float.POSITIVE_INFINITY, 250, 1000, 500, 1920, 1080));
    }

    @Test
    public void fractionalScalerCarriesTheRemainderAndClamps() {
        FractionalScaler scaler = new FractionalScaler();
        // Each 0.01 is 1.2 steps (a factor of 120): the first call returns 1 and keeps 0.2, and
        // the second returns 1 and keeps 0.4.
        assertEquals(1, scaler.advance(0.01));
        assertEquals(1, scaler.advance(0.01));
        assertEquals(0, scaler.advance(0.001));
        // 0.4 + 0.12 + 0.6 carries to a third step.
        assertEquals(1, scaler.advance(0.005));
        // Fresh scalers start with no remainder; a negative scroll gives negative steps, −1.2
        // becoming −1.
        assertEquals(-1, new FractionalScaler().advance(-0.01));
        // 100 would be 12000 steps, but the result is clamped to 960.
        assertEquals(960, new FractionalScaler().advance(100));
        // NaN counts as no movement.
        assertEquals(0, new FractionalScaler().advance(Double.NaN));
    }

    @Test
    public void splitParameterSetsGroupsHevcAndH264Units() {
        // The second byte of each unit is its NAL header: 0x40, 0x42 and 0x44 are the HEVC types
        // 32, 33 and 34 (VPS, SPS, PPS).
        byte[] vps = {0, 0, 0, 1, 0x40, 1}, sps = {0, 0, 0, 1, 0x42, 2}, pps = {0, 0, 0, 1, 0x44, 3};
        // Leading bytes are dropped, a 3-byte start code gets four, and units are put in type order.
        byte[] hevc = {9, 0, 0, 1, 0x44, 3, 0, 0, 0, 1, 0x40, 1, 0, 0, 1, 0x42, 2};
        // For HEVC, the result is one buffer that joins VPS, SPS and PPS, each with a four-byte
        // start code.
        List<byte[]> one = HidUtil.splitParameterSets(1, hevc);
        assertEquals(1, one.size());
        assertArrayEquals(HidUtil.concat(new java.util.ArrayList<>(List.of(vps, sps, pps))), one.get(0));
        // Without a PPS, the HEVC configuration is rejected with null.
        assertNull(HidUtil.splitParameterSets(1, new byte[]{0, 0, 1, 0x40, 1, 0, 0, 1, 0x42, 2}));

        // 0x67 and 0x68 are the H.264 types 7 and 8, SPS and PPS.
        byte[] avc = {0, 0, 0, 1, 0x67, 5, 0, 0, 0, 1, 0x68, 6};
        // H.264 gives SPS and PPS as two buffers, which DecoderSetupAction stores as csd-0 and
        // csd-1.
        List<byte[]> two = HidUtil.splitParameterSets(2, avc);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 5}, two.get(0));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, 6}, two.get(1));
        // An SPS alone is not enough for H.264 either.
        assertNull(HidUtil.splitParameterSets(2, new byte[]{0, 0, 0, 1, 0x67, 5}));
        // Codec values other than 1 and 2 give null.
        assertNull(HidUtil.splitParameterSets(3, avc));
    }
}
