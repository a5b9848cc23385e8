import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads the game connection on its own thread: a resource (message 2: byte type, short key, int
 * param, then its bytes) goes straight into its ResourceCache slot, every other message is kept in
 * order for the session. update() sends the queued resource requests and waits until all are
 * answered. Resources are also kept in record stores named "c_<type>_<key>", compressed, and are
 * taken from there before the server is asked.
 */
public final class Loader implements Runnable {
    private Engine engine;
    final Object lock = new Object();
    // The login reply after the player's name; null until logged in.
    byte[] data;
    String playerName;
    private StreamConnection connection;
    private DataInputStream in;
    private Thread thread;
    private boolean running;
    // Counts the connections, so a reader or session of an old one stops.
    private int token;
    // Messages read, each its type byte and payload.
    private final Vector messages = new Vector();
    // Requests sent and not answered yet.
    private final Vector sent = new Vector();

    public Loader(Engine engine) {
        this.engine = engine;
    }

    // Starts reading a new connection; the result names it for next().
    final int start(StreamConnection connection) throws Exception {
        // The stream is opened before taking the lock, so a slow open does not hold it.
        DataInputStream stream = connection.openDataInputStream();
        synchronized (lock) {
            this.connection = connection;
            this.in = stream;
            // Messages and unanswered requests of the old connection are dropped.
            messages.removeAllElements();
            sent.removeAllElements();
            running = true;
            // A new number stops the old reader's loop and makes next() with the old number return
            // null.
            token++;
            thread = new Thread(this);
            thread.start();
            return token;
        }
    }

    public final void run() {
        // Local copies keep this reader on its own stream and number after a later start.
        DataInputStream stream = in;
        int mine = token;
        try {
            while (running && mine == token) {
                // Each frame is an unsigned type byte, an int length, then the payload.
                int type = stream.readUnsignedByte();
                int length = stream.readInt();
                byte[] payload = new byte[length];
                // The green bar shows progress through this payload.
                Highlights.greenValues[0] = 0;
                Highlights.greenCount = length;
                IoUtil.readFully(stream, payload, Highlights.greenValues);
                Highlights.greenCount = 0;
                // Resources never enter the message queue.
                if (type == Session.RESOURCE) {
                    store(payload);
                    continue;
                }
                // The message holds the type at 0 and the payload from 1. Length 5 gives 6 bytes.
                byte[] message = new byte[length + 1];
                message[0] = (byte) type;
                System.arraycopy(payload, 0, message, 1, length);
                synchronized (lock) {
                    messages.addElement(message);
                    lock.notifyAll();
                }
            }
        } catch (Throwable ended) {
        }
        Highlights.greenCount = 0;
        synchronized (lock) {
            // Only the current connection's reader clears running; an old one leaves a newer
            // connection running.
            if (mine == token) {
                running = false;
            }
            lock.notifyAll();
        }
    }

    // The next message of connection number mine, waiting for it; null once that connection ended.
    final byte[] next(int mine) throws InterruptedException {
        synchronized (lock) {
            while (messages.isEmpty() && running && mine == token) {
                // The 100 ms wait re-checks the state even without a notify.
                lock.wait(100L);
            }
            // Messages already queued are still returned after the connection ends. Null comes
            // once the queue is empty or the connection is replaced.
            if (messages.isEmpty() || mine != token) {
                return null;
            }
            byte[] message = (byte[]) messages.elementAt(0);
            messages.removeElementAt(0);
            return message;
        }
    }

    // Sends every queued request.
    final void sendRequests() {
        Vector requests = engine.controller.requests;
        while (true) {
            int[] request;
            synchronized (requests) {
                if (requests.isEmpty()) {
                    return;
                }
                request = (int[]) requests.elementAt(0);
                requests.removeElementAt(0);
            }
            synchronized (lock) {
                // The request goes into sent before it is sent, so a quick reply finds it.
                sent.addElement(request);
            }
            engine.controller.session.sendRequest(request[0], request[1], request[2]);
        }
    }

    /**
     * Sends the queued requests and waits until each is answered or the connection ends, then
     * wakes the threads waiting on the lock.
     */
    public final void update() {
        sendRequests();
        synchronized (lock) {
            // The wait ends when every request is answered or the connection stops running.
            while (!sent.isEmpty() && running) {
                try {
                    lock.wait(100L);
                } catch (InterruptedException ignored) {
                }
            }
        }
        signal();
    }

    public final void signal() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void store(byte[] payload) throws Exception {
        // The payload holds the type at 0, a short key at 1, an int param at 3 and the body from
        // 7. The key is sign-extended, so 0xffff gives -1.
        int type = payload[0];
        int key = (short) IoUtil.getUnsignedShort(payload, 1);
        int param = IoUtil.getInt(payload, 3);
        byte[] body = new byte[payload.length - 7];
        System.arraycopy(payload, 7, body, 0, body.length);
        put(type, key, body);
        synchronized (lock) {
            // Going backwards keeps removal from skipping entries. Every matching request is
            // finished, duplicates included.
            for (int i = sent.size() - 1; i >= 0; i--) {
                int[] request = (int[]) sent.elementAt(i);
                if (request[0] == type && request[1] == key) {
                    sent.removeElementAt(i);
                    engine.resourceCache.finishRequest();
                }
            }
            lock.notifyAll();
        }
        DataBuffer buffer = new DataBuffer();
        // The param is stored before the body, for loadCached to compare.
        buffer.dataOut.writeInt(param);
        buffer.dataOut.write(body);
        RecordStoreUtil.replaceRecord("c_" + type + "_" + key, buffer.toBytes());
    }

    // Fills the cache slot that waits for the resource, if any.
    private void put(int type, int key, byte[] body) throws Exception {
        ResourceCache cache = engine.resourceCache;
        // This runs under the cache lock. Slot -1 means no one waits and the resource is only
        // stored.
        synchronized (cache.lock) {
            int slot;
            switch (type) {
                case 1:
                    if ((slot = cache.findImageSlot(key)) != -1) {
                        cache.images[slot] = Image.createImage(body, 0, body.length);
                    }
                    break;
                case 2:
                    if ((slot = cache.findPoTypeSlot(key)) != -1) {
                        cache.poTypes[slot] = new PoType(engine, key, IoUtil.openDataInput(body));
                    }
                    break;
                case 3:
                    if ((slot = cache.findFontSlot(key)) != -1) {
                        cache.fonts[slot] = new BitmapFont(body);
                    }
                    break;
            }
        }
    }

    /**
     * Takes a resource from its record store when one is kept there with the same param; the
     * request then counts as finished at once.
     */
    final boolean loadCached(int type, int key, int param) {
        try {
            // With no record the server is asked.
            byte[] record = RecordStoreUtil.readFirstRecord("c_" + type + "_" + key)[0];
            if (record == null) {
                return false;
            }
            DataInputStream stored = new DataInputStream(new ZInputStream(new ByteArrayInputStream(record), (byte) 0));
            // A different param means the stored copy is not the one asked for, so the server is
            // asked.
            if (stored.readInt() != param) {
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int read;
            while ((read = stored.read(chunk)) != -1) {
                body.write(chunk, 0, read);
            }
            put(type, key, body.toByteArray());
            engine.resourceCache.finishRequest();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Stops reading; the connection's input is closed so a read waiting on it ends.
    public final void stop() {
        synchronized (lock) {
            running = false;
            // A new number makes next() with the old one return null and ends the old reader.
            token++;
            lock.notifyAll();
        }
        try {
            if (in != null) {
                // Closing the input ends a read blocked on it.
                in.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public final void clear() {
        synchronized (lock) {
            messages.removeAllElements();
            sent.removeAllElements();
        }
        // Queued requests not yet sent are dropped too.
        engine.controller.requests.removeAllElements();
    }

    public final void join() {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (Throwable ignored) {
        }
    }

    public final void release() {
        data = null;
        playerName = null;
    }

    public final void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable ignored) {
        }
        // With the fields null, a later close does nothing.
        connection = null;
        in = null;
    }

    public final void finish() {
        // Threads waiting on the lock wake to see the reader gone.
        thread = null;
        signal();
    }
}
