/*
 * Plays the game server by hand on a loopback socket the test owns, against the emulated program.
 * It reads the client's framed log-in and writes framed messages back. Along one connection it
 * checks that an unknown message is skipped, that a log-in reply fills the loader, and that a cut
 * mid-message ends the session. On a second connection it checks that shutdown closes the socket,
 * stops the reader and clears the loader. The helpers share the engine and peer fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The framing of the game connection and its end, against the test's own server socket. */
public class ProtocolTest {
    Engine engine;
    ServerSocket peer;

    @Test
    public void framingShortReadAndShutdown() throws Exception {
        // Port 0 lets the system choose a free port; the Game-Port property below is set from it.
        peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Makes accept give up after 5 s, so the test fails instead of hanging if the client never
        // connects.
        peer.setSoTimeout(5000);
        Emulator.properties.setProperty("Server-List-URL", "http://127.0.0.1:1/servers");
        Emulator.properties.setProperty("Game-Host", "127.0.0.1");
        Emulator.properties.setProperty("Game-Port", "" + peer.getLocalPort());
        engine = Emulator.startMidlet();
        Emulator.waitState(50);
        GameData.address = "pat@home";
        GameData.password = "secret3";
        // The log in goes out as [type][int length][name, password, address, second name].
        Socket socket = connect();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(Session.LOGIN, in.read());
        // The length is big-endian, and readFully blocks until every payload byte has arrived.
        byte[] login = new byte[in.readInt()];
        in.readFully(login);
        DataInputStream fields = new DataInputStream(new ByteArrayInputStream(login));
        assertEquals("", fields.readUTF());
        assertEquals("secret3", fields.readUTF());
        assertEquals("pat@home", fields.readUTF());
        assertEquals("", fields.readUTF());
        // Nothing may follow the four strings.
        assertEquals(0, fields.available());
        // A message of an unknown type is skipped whole; the reply after it logs in.
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // Type 99 with length 3 (big-endian 0,0,0,3) and three payload bytes; if the client
        // skipped more or fewer, the reply after it would be misread.
        out.write(new byte[] { 99, 0, 0, 0, 3, 1, 2, 3 });
        reply(out);
        Emulator.waitState(4);
        assertEquals("pat", engine.loader.playerName);
        // The int 7 from reply, kept as four big-endian bytes.
        assertArrayEquals(new byte[] { 0, 0, 0, 7 }, engine.loader.data);
        // The connection ends in the middle of a message: the session ends, back to the menu.
        out.write(new byte[] { Session.SET_TOP_LABEL, 0, 0, 0, 50, 0, 3, 'a' });
        socket.close();
        Emulator.waitState(9);
        assertFalse(Engine.isOnline("pat@home"));

        // Shutting the program down ends the reader thread and closes the connection.
        socket = connect();
        in = new DataInputStream(socket.getInputStream());
        // Discards the second log-in; only its framing is consumed.
        in.read();
        in.readFully(new byte[in.readInt()]);
        reply(new DataOutputStream(socket.getOutputStream()));
        Emulator.waitState(4);
        MID.instance.destroyApp(true);
        socket.setSoTimeout(5000);
        // -1 shows the client closed its end.
        assertEquals(-1, in.read());
        // Polls for up to 100 × 10 ms, about 1 s, for the reader to leave Loader.run.
        for (int i = 0; i < 100 && readerRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse(readerRunning());
        assertNull(engine.loader.playerName);
        assertNull(engine.loader.data);
    }

    Socket connect() throws IOException {
        // Switches the engine to state 1, then waits in accept, within peer's 5 s timeout, for the
        // client's socket.
        engine.changeState(1);
        Socket socket = peer.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    static void reply(DataOutputStream out) throws IOException {
        out.write(Session.LOGIN_REPLY);
        // 9 = the UTF "pat" (2-byte length + 3 bytes) + the 4-byte int.
        out.writeInt(9);
        out.writeUTF("pat");
        out.writeInt(7);
        out.flush();
    }

    static boolean readerRunning() {
        // Returns true as soon as any thread's stack holds a frame of Loader.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Loader") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
