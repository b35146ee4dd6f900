/*
 * Checks the Base64 coder against fixed values: encoding pads the last group with = so the output
 * length is a multiple of four, decoding restores every byte value that was encoded and skips
 * whitespace between four-character blocks, and decode throws on a character outside the alphabet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The login's DIGEST-MD5 response goes out in Base64. */
public class Base64Test {

    @Test
    public void encodesKnownValuesWithPadding() throws Exception {
        assertEquals("", Base64.encode(new byte[0]));
        assertEquals("Zg==", Base64.encode("f".getBytes("UTF-8")));
        assertEquals("Zm8=", Base64.encode("fo".getBytes("UTF-8")));
        assertEquals("Zm9v", Base64.encode("foo".getBytes("UTF-8")));
        // These two bytes give + and /, so the two alphabet characters that are not letters or
        // digits are checked.
        assertEquals("+/8=", Base64.encode(new byte[] {(byte) 0xfb, (byte) 0xff}));
    }

    @Test
    public void decodesWhatItEncodesSkippingWhitespaceBetweenBlocks() throws Exception {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, Base64.decode(Base64.encode(all)));
        // Whitespace at the start, a CRLF between blocks and a trailing newline are all skipped.
        assertArrayEquals("foobar".getBytes("UTF-8"), Base64.decode(" Zm9v\r\nYmFy\n"));
        assertArrayEquals("fo".getBytes("UTF-8"), Base64.decode("Zm8="));
    }

    @Test(expected = RuntimeException.class)
    public void refusesCharactersOutsideTheAlphabet() {
        Base64.decode("Zm9*");
    }
}
