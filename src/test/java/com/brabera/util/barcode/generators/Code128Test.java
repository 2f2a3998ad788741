package com.brabera.util.barcode.generators;

import static org.junit.Assert.assertArrayEquals;

import com.brabera.util.barcode.BarCode;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class Code128Test {

    /** Symbol values from the start to the last data symbol (no check value, no stop). */
    private static int[] values(String text) {
        ByteArrayInputStream is = new Code128().getByteCode(new BarCode("Code 128", text));
        int[] v = new int[is.available() - 2];
        for (int i = 0; i < v.length; i++) v[i] = is.read();
        return v;
    }

    @Test
    public void choosesCodeSets() {
        String fnc1 = SpecialChars.FNC1.toString();
        // even run of 4+ digits: start C, pairs
        assertArrayEquals(new int[]{105, 12, 34, 56}, values("123456"));
        // odd run: one digit in B, then C
        assertArrayEquals(new int[]{104, 17, 99, 23, 45}, values("12345"));
        // digits inside text: to C and back to B
        assertArrayEquals(new int[]{104, 65, 66, 99, 12, 34, 56, 78, 100, 67, 68}, values("ab12345678cd"));
        // one control character in B: shift to A for it
        assertArrayEquals(new int[]{104, 65, 98, 73, 66}, values("a\tb"));
        // control characters first: start A; lower case at the end: switch to B
        assertArrayEquals(new int[]{103, 73, 74, 100, 65}, values("\t\na"));
        // GS1: FNC1 (102) in C, letters in B
        assertArrayEquals(new int[]{105, 102, 1, 12, 34, 56, 78, 90, 12, 31, 102, 10, 100, 33, 34},
                values(fnc1 + "0112345678901231" + fnc1 + "10AB"));
    }
}
