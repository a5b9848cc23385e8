import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;

public class TextAndCompressionTest {
    @Test
    public void compressedBytesInflateBackToTheSame() throws Exception {
        byte[] random = new byte[3000];
        new Random(7).nextBytes(random);
        byte[] text = new byte[2000];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) "menu ".charAt(i % 5);
        }
        byte[][] cases = { new byte[0], { 1, 2, 3 }, random, text };
        for (int c = 0; c < cases.length; c++) {
            DataBuffer buffer = new DataBuffer();
            buffer.dataOut.write(cases[c]);
            byte[] packed = buffer.toBytes();
            ZInputStream in = new ZInputStream(new ByteArrayInputStream(packed), (byte) 0);
            byte[] back = new byte[cases[c].length];
            new DataInputStream(in).readFully(back);
            assertArrayEquals(cases[c], back);
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void textLinesAreReadFromTheUtf16Resource() {
        Text.load();
        assertEquals("Press OK to go on", Text.text(0));
        // "\n" in a line is a line break.
        assertEquals("You are logged in.\n\n", Text.text(Text.INFO_TEXT));
        assertEquals("Password", Text.text(Text.LOGIN_PASSWORD_FORM));
        assertEquals("", Text.text(Text.LOGIN_PASSWORD_FORM + 1));
        assertArrayEquals(new String[] { "Music and effects", "Effects only", "No sound" }, Text.mainItems);
    }
}
