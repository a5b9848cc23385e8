import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's MIDP implementation in the test JVM, without a window, so Image,
 * Graphics, Font, RecordStore and the canvas work; app properties come from the test. Then the
 * MIDlet, driven as a user drives it: keys, states, and a look at private fields.
 */
public final class Emulator {
    static final Properties properties = new Properties();
    private static boolean started;

    static synchronized void start() throws Exception {
        // The emulator's setup is static for the whole JVM. It is made once and shared by every
        // test class; synchronized keeps two callers from both setting it up.
        if (started) {
            return;
        }
        started = true;
        System.setProperty("microedition.profiles", "MIDP-2.0");
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            // Without a window, the NoUi display component stands in for the screen.
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device must be in place before any MIDlet class is made, so that Display, Font and
        // Image find it.
        DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Record stores live in memory only: each JVM starts with none, and nothing written
        // survives it.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                // App properties come only from the test's Properties; a key that was not set
                // gives null.
                return properties.getProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            // Doing nothing here keeps a MIDlet that calls notifyDestroyed alive for the tests
            // that follow.
            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                // 1 is MIDP's "allowed", so every permission check passes without a prompt.
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The record manager needs the emulator; the bridge needs both before any MIDlet uses
        // RecordStore.
        records.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        MIDletContext midletContext = new MIDletContext();
        // The context is tied to this thread, so the MIDlet must be constructed on the thread that
        // called start.
        MIDletBridge.setThreadMIDletContext(midletContext);
        MIDletBridge.registerMIDletContext(midletContext);
    }

    /**
     * Starts the server stand-in on two free ports, on a daemon thread, points the app properties
     * at it and waits until its game port accepts.
     */
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket game = new ServerSocket(0), http = new ServerSocket(0);
        // The list's second server, on the game port + 1, must find nothing there.
        while (http.getLocalPort() == game.getLocalPort() + 1) {
            http.close();
            http = new ServerSocket(0);
        }
        // GameServer.main takes the HTTP port first and the game port second.
        final String[] ports = { "" + http.getLocalPort(), "" + game.getLocalPort() };
        // Both sockets are closed again so the server can bind those same ports.
        http.close();
        game.close();
        Thread server = new Thread() {
            public void run() {
                try {
                    GameServer.main(ports);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, the server does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        properties.setProperty("Server-List-URL", "http://127.0.0.1:" + ports[0] + "/servers");
        properties.setProperty("Game-Host", "127.0.0.1");
        properties.setProperty("Game-Port", ports[1]);
        // Waits at most about 5 s (250 × 20 ms). After that it returns without an error, and the
        // first wait on the game times out instead.
        for (int i = 0; i < 250; i++) {
            try {
                new Socket("127.0.0.1", Integer.parseInt(ports[1])).close();
                return;
            } catch (Exception notYet) {
                Thread.sleep(20);
            }
        }
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Engine engine;

    // Starts the MIDlet, once.
    static Engine startMidlet() throws Exception {
        // Only one MIDlet is started per JVM. Every test class shares it and whatever state
        // earlier tests left behind.
        if (engine == null) {
            start();
            new MID();
            // Constructing MID leaves the canvas in MainCanvas.instance, and its controller is the
            // engine the tests drive.
            engine = MainCanvas.instance.gameController;
        }
        return engine;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // The check runs before the first sleep, so a condition that already holds returns at
        // once; otherwise it is polled every 10 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !check.ok(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    // Waits until state s is shown and takes keys.
    static void waitState(final int s) throws Exception {
        waitFor("state " + s + " (now " + engine.state + ")", new Check() {
            public boolean ok() {
                return engine.state == s && engine.inputLevel >= 2;
            }
        });
    }

    // Shows state s; when it is shown already, by way of another, so the wait sees the new one.
    static void go(int s) throws Exception {
        if (engine.state == s) {
            // The detour goes through state 30, or through 9 when s is 30 itself, so that
            // waitState sees a fresh change.
            go(s == 30 ? 9 : 30);
        }
        engine.changeState(s);
        waitState(s);
    }

    // Presses and releases a key once the screen takes keys, then waits until a frame has read it.
    static void key(int code) throws Exception {
        waitFor("keys taken", new Check() {
            public boolean ok() {
                return engine.inputLevel >= 2;
            }
        });
        // Press and release are sent back to back; the wait below makes sure a frame still saw the
        // key.
        MainCanvas.instance.keyPressed(code);
        MainCanvas.instance.keyReleased(code);
        waitFor("key " + code + " read", new Check() {
            public boolean ok() {
                // 0x7ffff covers all 19 action bits. In state 22 the key is only read once pollKey
                // has taken lastKeyCode.
                return (engine.keyState() & 0x7ffff) == 0 && (engine.state != 22 || engine.input.lastKeyCode == 0);
            }
        });
    }

    // A private field, as the user sees it drawn or hears it played; a class as owner for a static one.
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the class itself, so a field declared in a superclass
        // throws NoSuchFieldException. For a static field, get ignores the owner.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A sound device for the test JVM, which has none (named in META-INF/services): its one mixer
     * gives a clip for every line asked for, and the clip plays nothing.
     */
    public static final class SilentMixers extends MixerProvider implements InvocationHandler {
        /**
         * The anonymous subclass is needed because the Mixer.Info constructor is protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("silent", "test", "plays nothing", "1") {
        };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] { INFO };
        }

        public Mixer getMixer(Mixer.Info info) {
            // Each call gives a new proxy sharing this handler, which also answers the clip's
            // calls.
            return (Mixer) Proxy.newProxyInstance(Emulator.class.getClassLoader(), new Class<?>[] { Mixer.class }, this);
        }

        // The calls that the mixer and its clip get: a clip for a line, true, -1 ("not specified") for an int.
        public Object invoke(Object proxy, Method method, Object[] args) {
            Class<?> type = method.getReturnType();
            if (type == Line.class) {
                // getLine is declared to return Line. The proxy implements Clip, so callers that
                // cast the line to Clip still work.
                return Proxy.newProxyInstance(Emulator.class.getClassLoader(), new Class<?>[] { Clip.class }, this);
            }
            // hashCode, equals and toString of the proxies also arrive here and give -1, true and
            // null.
            return type == int.class ? (Object) Integer.valueOf(-1) : type == boolean.class ? Boolean.TRUE : null;
        }
    }
}
