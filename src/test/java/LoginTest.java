/*
 * Walks through the server list and the account forms as a user would. One test picks a server,
 * logs in where nothing listens, is refused by the server, registers, and checks the menu that
 * follows. The other test starts a local HttpServer whose /slow path answers late with a 503 and
 * whose other paths return one row at once. It checks that a fetch which fails late does not
 * replace a newer list. Helpers wait for a form state and fill the shared input field, or find an
 * action's row in itemActions and step the selection onto it before firing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The server list and the account forms, against the server stand-in, as a user goes through them. */
public class LoginTest {
    /**
     * Key codes handed to Emulator.key; the right soft key is used to leave text screens back to
     * the main menu.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;
    Engine engine;

    @Test
    public void serverListAndLogIn() throws Exception {
        Emulator.startServer();
        // With this account on the server, the later log in with "wrong1" is turned down on the
        // password alone.
        GameServer.ACCOUNTS.put("ann@home", new String[] { "secret1", "ann" });
        engine = Emulator.startMidlet();
        // The fetched list shows by itself; picking a server makes it the one in use.
        Emulator.waitState(31);
        // The fetched list has 18 rows; row 1 is picked, and server[0] then holds its name.
        assertEquals(18, engine.controller.serverList.length);
        pick(1);
        Emulator.waitState(9);
        assertEquals("quarry", engine.controller.server[0]);
        // Menu items by action: 12 register, 11 log in, 54 the server list; 10 play, 13 nickname.
        assertEquals(Arrays.asList(12, 11, 30, 8, 54, 21), actions());
        // Nothing listens on that server's port.
        choose(11);
        form(14, "ann@home");
        form(26, "secret1");
        // The log in to a server with no listener ends on text screen 25, titled with the server's
        // display name.
        Emulator.waitState(25);
        assertEquals("Quarry", engine.menu.textTitle);
        Emulator.key(RIGHT_SOFT);
        Emulator.waitState(9);
        choose(54);
        Emulator.waitState(31);
        // Row 0 of the refetched list is the server that answers.
        pick(0);
        Emulator.waitState(9);
        assertEquals("meadow", engine.controller.server[0]);
        // A refused log in shows the server's text.
        choose(11);
        form(14, "ann@home");
        form(26, "wrong1");
        Emulator.waitState(25);
        assertEquals("Wrong password", engine.menu.textBody);
        // After the refusal the account is not marked online.
        assertTrue(!Engine.isOnline("ann@home"));
        Emulator.key(RIGHT_SOFT);
        Emulator.waitState(9);
        choose(12);
        form(14, "bob@home");
        form(15, "secret2");
        form(19, "Bob");
        // Registration ends on state 4, whose text closes with the greeting; the new account and
        // the server are then both online.
        Emulator.waitState(4);
        String info = ((FontInfo) Emulator.field(engine.menu, "textPages")).text;
        assertTrue(info, info.endsWith("You play as bob. Go enters the game."));
        assertEquals("bob@home", engine.controller.accountName);
        assertTrue(Engine.isOnline("bob@home") && Engine.isOnline("meadow"));
        Emulator.key(RIGHT_SOFT);
        Emulator.waitState(9);
        // Once logged in, the menu drops register and log in and gains play (10) and nickname
        // (13).
        assertEquals(Arrays.asList(10, 30, 8, 54, 13, 21), actions());
    }

    // A list fetched before a newer one and failing late leaves the newer list shown; a row whose
    // ping is empty shows as offline.
    @Test
    public void anOlderFailingFetchLeavesTheNewerListWithARowWithoutPing() throws Exception {
        Emulator.startServer();
        engine = Emulator.startMidlet();
        // The screen for state 31 is awaited only if the list has not already arrived during
        // start-up.
        if (engine.controller.serverList == null) {
            Emulator.waitState(31);
        }
        // The seventh field is the empty one, the ping that should read as offline.
        final String row = "meadow;127.0.0.1;1;local;1;3 online;;Meadow;1";
        final int[] asked = { 0 };
        // Port 0 lets the system pick a free port, read back when the base URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean slow = exchange.getRequestURI().getPath().equals("/slow");
                asked[0]++;
                try {
                    // /slow sleeps 500 ms and answers 503 "busy"; every other path answers 200
                    // with the row at once.
                    Thread.sleep(slow ? 500 : 0);
                } catch (InterruptedException e) {
                }
                byte[] body = (slow ? "busy" : row).getBytes("US-ASCII");
                exchange.sendResponseHeaders(slow ? 503 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // A cached pool lets the fast request be served while the slow one still sleeps.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String url = Emulator.properties.getProperty("Server-List-URL");
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            Emulator.go(9);
            Emulator.properties.setProperty("Server-List-URL", base + "/slow");
            choose(54);
            // Waiting until the slow request has reached the server makes sure the second fetch is
            // the newer one.
            Emulator.waitFor("the first fetch", new Emulator.Check() {
                public boolean ok() {
                    return asked[0] == 1;
                }
            });
            Emulator.properties.setProperty("Server-List-URL", base + "/list");
            choose(54);
            Emulator.waitState(31);
            // 700 ms outlasts the 500 ms delay, so the old fetch's failure has arrived before the
            // checks run.
            Thread.sleep(700);
            assertEquals(Arrays.asList(52), actions());
            assertEquals("offline", ((Vector<?>) Emulator.field(engine.menu, "itemHints")).elementAt(0));
        } finally {
            Emulator.properties.setProperty("Server-List-URL", url);
            http.stop(0);
        }
        // The stand-in's list again, as the other test begins with it.
        Emulator.go(9);
        choose(54);
        Emulator.waitState(31);
    }

    void form(int state, String text) throws Exception {
        Emulator.waitState(state);
        MainCanvas.inputField.setString(text);
        MainCanvas.instance.commandAction(MainCanvas.acceptCommand, MainCanvas.form);
    }

    void choose(int action) throws Exception {
        assertTrue("action " + action, actions().contains(action));
        pick(actions().indexOf(action));
    }

    // Moves the menu's selection onto the row and fires.
    void pick(int target) throws Exception {
        // At most 20 steps, so a row that is never reached ends the loop instead of hanging; FIRE
        // is pressed either way.
        for (int i = 0; i < 20 && (Integer) Emulator.field(engine.menu, "selectedIndex") != target; i++) {
            Emulator.key((Integer) Emulator.field(engine.menu, "selectedIndex") < target ? DOWN : UP);
        }
        Emulator.key(FIRE);
    }

    // The menu's items by their actions.
    Vector<?> actions() throws Exception {
        return (Vector<?>) Emulator.field(engine.menu, "itemActions");
    }
}
