/*
 * Tests the byte escape codec two ways: main's sample run, captured from standard output, and a
 * direct encode then decode of bytes that need escapes.
 */
package com.solsavia.storedprocedure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class EncodeUtilitiesTest {

    @Test
    public void mainPrintsTheSampleRoundTrip() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream standardOutput = System.out;
        // Standard output is swapped for a UTF-8 buffer so the printed lines can be compared, and
        // the finally block restores it even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            EncodeUtilities.main(new String[0]);
        } finally {
            System.setOut(standardOutput);
        }
        assertEquals(Arrays.asList("Original byte array length: 6",
            "Encoded byte array length: 15",
            "45 92 114 92 50 53 52 92 116 92 49 50 56 92 110 ",
            "Decoded byte array length: 6",
            "45 13 -2 9 -128 10 ",
            "END"), Arrays.asList(printed.toString("UTF-8").split("\\R")));
    }

    @Test
    public void escapedBytesDecodeBackToTheOriginal() throws Exception {
        byte[] original = {0, 9, 10, 13, 92, (byte)128, (byte)254, 65};
        byte[] encoded = EncodeUtilities.encodeEscapeString(original);
        // This is the exact escape text expected for the eight bytes, and decoding it must give
        // back the original array.
        assertEquals("\\256\\t\\n\\r\\\\\\128\\254A", new String(encoded, "US-ASCII"));
        assertArrayEquals(original, EncodeUtilities.decodeEscapeString(encoded));
    }

}
