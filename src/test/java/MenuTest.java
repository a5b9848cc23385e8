/*
 * Checks the menus on one MIDlet that is started once for the whole class. The checks cover the
 * title screen, key and pointer movement with the remembered row, and the sound choice and its
 * RenderConfig flags. They also cover the help screen and the wrapping of long text. Each test
 * jumps to its screen with Emulator.go. The state the tests share, such as the stored sound
 * choice, carries over between them.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static Engine engine;

    @BeforeClass
    public static void start() throws Exception {
        engine = Emulator.startMidlet();
        // State 50 is the title screen that the first test starts from.
        Emulator.waitState(50);
    }

    /**
     * The shown lines are rebuilt by cutting the page text at each line's start and end offsets,
     * lineCount lines in all.
     */
    static String[] lines() throws Exception {
        FontInfo pages = (FontInfo) Emulator.field(engine.menu, "textPages");
        String[] lines = new String[pages.lineCount];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = pages.text.substring(pages.lineStarts[i], pages.lineEnds[i]);
        }
        return lines;
    }

    static String shownText() throws Exception {
        return ((FontInfo) Emulator.field(engine.menu, "textPages")).text;
    }

    // The title screen came up at the start.
    @Test
    public void titleLeadsToMainMenuByFireOrLeftSoftKey() throws Exception {
        Emulator.go(50);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(9);
        Emulator.go(50);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(9);
        assertEquals(Text.text(Text.REGISTER_LABEL), ((Vector) Emulator.field(engine.menu, "itemLabels")).elementAt(0));
    }

    @Test
    public void keysAndPointerMoveThroughRowsAndTheRowIsRemembered() throws Exception {
        Emulator.go(9);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.UP);
        // Three downs and one up land on index 2, and the label of that row is recorded for state
        // 9.
        assertEquals(Text.text(Text.MENU_TITLE), engine.controller.selectedLabels[9]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(30);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(9);
        // Coming back from help with the right soft key restores the row that was picked.
        assertEquals(2, Emulator.field(engine.menu, "selectedIndex"));
        // A tap on the fourth row ("Sound") selects and opens it.
        // Rows are one and a half font heights high, plus padding and spacing of a pixel each.
        int row = GraphicsUtil.defaultFont.getHeight() * 3 / 2 + 2;
        int top = ((Integer) Emulator.field(engine.menu, "headerHeight")).intValue() + ((Integer) Emulator.field(engine.menu, "topOffset")).intValue();
        // The middle of the fourth row (index 3): three full rows below the top plus half a row.
        MainCanvas.instance.pointerPressed(20, top + 3 * row + row / 2);
        Emulator.waitState(8);
        assertEquals(3, engine.controller.lastSelected);
        // A tap below its last row (the third) picks nothing.
        Object selected = Emulator.field(engine.menu, "selectedIndex");
        // Recomputed because the sound screen has its own header height and offset.
        top = ((Integer) Emulator.field(engine.menu, "headerHeight")).intValue() + ((Integer) Emulator.field(engine.menu, "topOffset")).intValue();
        // The middle of a fifth row (index 4), past the three rows, leaves the selection
        // unchanged.
        MainCanvas.instance.pointerPressed(20, top + 4 * row + row / 2);
        assertEquals(selected, Emulator.field(engine.menu, "selectedIndex"));
    }

    @Test
    public void soundChoiceIsKeptAndSwitchesMusicAndEffects() throws Exception {
        Emulator.go(8);
        // One row down from the current choice picks "Effects only": music off, effects on.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(9);
        assertEquals("Effects only", Text.selectedItem());
        assertFalse(RenderConfig.musicEnabled);
        assertTrue(RenderConfig.effectsEnabled);
        Emulator.go(8);
        // Reopening the screen shows the kept choice at index 1; one more down picks "No sound".
        assertEquals(1, Emulator.field(engine.menu, "selectedIndex"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(9);
        assertEquals("No sound", Text.selectedItem());
        assertFalse(RenderConfig.effectsEnabled);
    }

    @Test
    public void helpTextShowsAndTheRightSoftKeyReturns() throws Exception {
        Emulator.go(30);
        assertEquals(Text.text(Text.RETURN_LABEL), shownText());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(9);
    }

    @Test
    public void longTextWrapsWithinTheScreenAndBreaksAtNewlines() throws Exception {
        // The body holds the thirty words word0 to word29 joined by single spaces; a newline then
        // forces "last" onto its own line.
        String body = "word0";
        for (int i = 1; i < 30; i++) {
            body += " word" + i;
        }
        engine.menu.textTitle = "Title";
        engine.menu.textBody = body + "\nlast";
        Emulator.go(25);
        String[] lines = lines();
        Font font = GraphicsUtil.screen.getFont();
        int max = GraphicsUtil.screenWidth - 8;
        assertEquals("Title", lines[0]);
        // The title comes first and an empty line follows it; the body lines then run down to
        // "last".
        assertEquals("", lines[1]);
        assertEquals("last", lines[lines.length - 1]);
        String joined = "";
        for (int i = 2; i < lines.length - 1; i++) {
            // Every body line is strictly narrower than the screen width less 8, and each one
            // before the last body line is full.
            assertTrue(lines[i], font.stringWidth(lines[i]) < max);
            if (i < lines.length - 2) {
                // The line was full: its next word would not fit.
                String next = lines[i + 1].split(" ")[0];
                assertTrue(lines[i] + " " + next, font.stringWidth(lines[i] + " " + next) >= max);
            }
            joined += lines[i] + " ";
        }
        // Rejoined with single spaces, the lines give back the body exactly, so no word was lost
        // or split.
        assertEquals(body, joined.trim());
    }
}
