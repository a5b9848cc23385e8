/*
 * Drives the account forms through MicroEmulator as a user would: take fills the form's text field
 * and fires its accept command, and the back command returns to state 9. The game port points at
 * port 1, so connecting after a valid nickname fails and shows the error state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {
    static Engine engine;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.properties.setProperty("Game-Host", "127.0.0.1");
        Emulator.properties.setProperty("Game-Port", "1");
        engine = Emulator.startMidlet();
        // State 50 must be reached before any test changes state.
        Emulator.waitState(50);
    }

    // Waits until form state s is shown on the phone.
    static void form(final int s) throws Exception {
        Emulator.waitFor("form " + s, new Emulator.Check() {
            public boolean ok() {
                // The state alone is not enough; the form must also be the current displayable.
                return engine.state == s && MID.display.getCurrent() == MainCanvas.form;
            }
        });
    }

    static void take(String text) {
        MainCanvas.inputField.setString(text);
        MainCanvas.instance.commandAction(MainCanvas.acceptCommand, MainCanvas.form);
    }

    // Too short input keeps the form shown.
    static void refused(String text, int s) throws Exception {
        take(text);
        // A refusal changes nothing to wait for, so a fixed pause gives it time before the
        // asserts.
        Thread.sleep(100);
        assertEquals(s, engine.state);
        assertSame(MainCanvas.form, MID.display.getCurrent());
    }

    @Test
    public void shortInputKeepsEachFormAndBackReturnsToMenu() throws Exception {
        engine.changeState(12);
        form(14);
        refused("ab", 14);
        take("b@c");
        form(15);
        refused("12345", 15);
        MainCanvas.instance.commandAction(MainCanvas.backCommand, MainCanvas.form);
        Emulator.waitState(9);
        // State 11 opens form 14 as well, but accepting it leads to form 26 rather than 15.
        engine.changeState(11);
        form(14);
        take("a@b");
        form(26);
        refused("", 26);
        MainCanvas.instance.commandAction(MainCanvas.backCommand, MainCanvas.form);
        Emulator.waitState(9);
    }

    @Test
    public void nicknameNeedsSixLettersThenConnects() throws Exception {
        engine.changeState(13);
        form(13);
        refused("abcde", 13);
        take("abcdef");
        // Nothing listens on the game port: the connection's error shows.
        Emulator.waitState(25);
        assertSame(MainCanvas.instance, MID.display.getCurrent());
        assertEquals("Connection refused", engine.menu.textBody);
        assertEquals(5, GameData.mode);
        assertEquals("abcdef", GameData.name);
    }
}
