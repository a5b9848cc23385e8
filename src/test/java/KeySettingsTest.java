import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class KeySettingsTest {
    /**
     * Reads the labels' hints of the menu now shown.
     */
    static String hints() throws Exception {
        return Emulator.field(Emulator.engine.menu, "itemHints").toString();
    }

    @Test
    public void capturedKeysAreCheckedSavedReloadedAndUsed() throws Exception {
        Engine engine = Emulator.startMidlet();
        Emulator.waitState(50);
        Emulator.go(21);
        // Seven rows, one per key asked for, in the order the hints below list them.
        assertEquals(7, ((Vector) Emulator.field(engine.menu, "itemLabels")).size());
        // Nothing stored: the detected keys, none for the soft keys.
        assertEquals("[-1, -2, -3, -4, -5, 0, 0]", hints());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(22);
        // Up keeps its key; '7' and '#' are kept for other uses: refused, and the same key asked again.
        Emulator.key(Emulator.UP);
        // '7' is pressed while the second key is being asked, so '1' then fills that slot.
        Emulator.key('7');
        String shown = ((FontInfo) Emulator.field(engine.menu, "textPages")).text;
        assertTrue(shown, shown.indexOf(Text.text(Text.CONFLICT_TEXT)) >= 0);
        assertTrue(shown, shown.endsWith(Text.text(Text.STAT_HINT_1)));
        Emulator.key('1');
        Emulator.key('#');
        Emulator.key(Emulator.LEFT);
        Emulator.key(-4);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('3');
        // The seventh key saves the table and lists it.
        Emulator.waitState(21);
        // Char codes: '1' is 49 and '3' is 51; LEFT and -4 fill slots three and four, FIRE and
        // LEFT_SOFT slots five and six.
        assertEquals("[-1, 49, -3, -4, -5, -6, 51]", hints());

        StatTable reloaded = new StatTable(engine);
        reloaded.load();
        // A fresh table read from storage must hold what the running input table holds, up to its
        // count.
        assertEquals(14, reloaded.count);
        assertArrayEquals(Arrays.copyOf(engine.input.entries, 14), Arrays.copyOf(reloaded.entries, 14));
        assertEquals('1', reloaded.keyCodeFor(0x40000));

        // '1' now moves down instead of acting as a soft key.
        Emulator.key('1');
        // Pressing '1' in the key list now lands on the second row.
        assertEquals(Text.text(Text.STAT_LABEL_1), engine.controller.selectedLabels[21]);
    }
}
