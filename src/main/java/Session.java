import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.TextField;

/**
 * The game connection. start() connects to the server in use (its host and port fields, else the
 * app properties Game-Host and Game-Port), logs in with GameData's fields and runs the server's
 * messages until cancel() or the end of the connection. A message is [unsigned byte type][int
 * length][payload]; the types are below. A MapView method's payload is its parameters in order:
 * int for int, UTF for String, an int count and the ints for int[].
 */
public final class Session {
    // Client to server.
    static final int LOGIN = 1;
    /**
     * The payload comes from sendRequest: byte type, short key, int param.
     */
    static final int REQUEST = 2;
    static final int TEXT = 30;
    /**
     * select() sends the id as one short.
     */
    static final int SELECT = 31;
    static final int ACTION = 32;
    static final int ENTER = 33;
    static final int CELL = 34;
    // short form item, then the text typed into it.
    static final int ITEM_TEXT = 35;
    // Server to client.
    static final int LOGIN_REPLY = 1;
    static final int RESOURCE = 2;
    static final int ERROR = 3;
    static final int LOAD = 10;
    static final int READ_STATE = 11;
    static final int SET_FULL_REDRAW = 12;
    static final int SET_VIEW = 13;
    static final int SET_CLAMP_BOUNDS = 14;
    static final int SET_TOP_LABEL = 15;
    static final int SET_BOTTOM_LABEL = 16;
    static final int JUMP_TO_CELL = 17;
    static final int JUMP_TO_RELATIVE_CELL = 18;
    static final int MOVE_RELATIVE = 19;
    static final int MOVE_TO_PIXEL = 20;
    static final int MOVE_TO_GRID = 21;
    static final int MOVE_GRID_RELATIVE = 22;
    static final int SELECT_SPRITE = 23;
    static final int ADD_TWEEN = 24;
    static final int ADD_BAR = 25;
    // Waits until the sprite's move ends (getSpriteRemaining).
    static final int WAIT_SPRITE = 26;
    static final int SET_HANDLE = 27;
    static final int SET_VIEW_MODE = 28;
    static final int SET_ANIM_FRAME = 29;
    static final int MOVE_SPRITE_TO = 30;
    static final int SET_SPRITE_TARGET = 31;
    static final int OFFSET_SPRITE_TARGET = 32;
    static final int RESTORE_VIEW = 33;
    static final int SHOW_INPUT = 34;
    static final int HIDE_INPUT = 35;
    static final int CLEAR_INPUT = 36;
    static final int SUBMIT_INPUT = 37;
    static final int ADD_SPRITE = 38;
    static final int REMOVE_SPRITES = 39;
    static final int APPEND_TEXT = 40;
    static final int APPEND_SELECTED_TEXT = 41;
    // short input label, then the label texts.
    static final int LABELS = 50;
    // The soft key actions, MenuScreen.keyLabels, the menu title, then MultiTapInput's modes.
    static final int SOFT_KEYS = 51;
    // byte slot (0 music, 1 effect), int token, UTF content type, then the data.
    static final int SOUND = 52;
    // A form of the phone: item, title, text, status, both command ids and both command labels.
    static final int FORM = 53;

    private Engine engine;
    // Item of the open server form, whose text setItemText sends.
    int formItem = -1;
    // While set, resource requests wait for refresh().
    boolean holding;
    /**
     * LOGIN_REPLY sets this and cancel() clears it.
     */
    boolean loggedIn;
    String account;
    String serverName;
    private DataOutputStream out;
    private boolean running;
    /**
     * Each start() raises this. A start() whose number is no longer current stops reading and
     * leaves cleanup to the newer one.
     */
    private int generation;
    /**
     * Keeps the end of the session from replacing the error screen with the menu.
     */
    private boolean errorShown;

    public Session(Engine engine) {
        this.engine = engine;
    }

    /**
     * The chosen server is {name, host, port}.
     */
    final String host() {
        String[] server = engine.controller.server;
        return server == null ? MID.instance.getAppProperty("Game-Host") : server[1];
    }

    private String port() {
        String[] server = engine.controller.server;
        return server == null ? MID.instance.getAppProperty("Game-Port") : server[2];
    }

    /**
     * Runs a whole session on the calling thread: a session still running ends first. A server
     * error or a failed connection shows its text (state 25), a connection the server ends goes
     * back to the menu.
     */
    public final void start() {
        // Stops a session running on another thread before this one takes the loader.
        cancel();
        int mine;
        synchronized (this) {
            mine = ++generation;
            running = true;
            errorShown = false;
        }
        String host = host();
        serverName = engine.controller.server == null ? host : engine.controller.server[0];
        engine.changeState(2);
        try {
            // The connecting screen releases the login data, so it is shown before connecting.
            for (int i = 0; i < 50 && engine.state != 2; i++) {
                Thread.sleep(10L);
            }
            StreamConnection connection = (StreamConnection) IoUtil.openConnection("socket://" + host + ":" + port());
            out = connection.openDataOutputStream();
            int connectionToken = engine.loader.start(connection);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream login = new DataOutputStream(bytes);
            // Null fields go out as empty strings, since writeUTF throws on null. The LOGIN
            // payload is name, password, address, second name, in that order.
            login.writeUTF(GameData.name == null ? "" : GameData.name);
            login.writeUTF(GameData.password == null ? "" : GameData.password);
            login.writeUTF(GameData.address == null ? "" : GameData.address);
            login.writeUTF(GameData.secondName == null ? "" : GameData.secondName);
            write(LOGIN, bytes.toByteArray(), true);
            byte[] message;
            // Ends on cancel(), on a newer start(), or when next() returns null at the end of the
            // connection.
            while (running && generation == mine && (message = engine.loader.next(connectionToken)) != null) {
                // Byte 0 is the type. The rest is handed on as the payload.
                dispatch(message[0] & 0xff, new DataInputStream(new ByteArrayInputStream(message, 1, message.length - 1)));
            }
        } catch (Throwable t) {
            // Failures after cancel() or a newer start() are not shown.
            if (running && generation == mine) {
                showError(t.getMessage() == null ? t.toString() : t.getMessage());
            }
        }
        // Only the current session cleans up, so a late return cannot close the loader of a newer
        // one.
        if (generation == mine) {
            // running is still set only if the loop ended without cancel(), that is, the
            // connection or an error ended it.
            boolean endedByServer = running;
            cancel();
            if (endedByServer && !errorShown) {
                engine.changeState(9);
            }
        }
    }

    /**
     * Leaves generation alone. The start() loop also checks running, so it stops before its next
     * message.
     */
    public final void cancel() {
        running = false;
        loggedIn = false;
        engine.loader.stop();
        engine.loader.close();
    }

    private void showError(String text) {
        // Set before the state change so the end of start() sees it.
        errorShown = true;
        engine.menu.textTitle = engine.controller.displayName();
        engine.menu.textBody = text;
        engine.changeState(25);
    }

    private void dispatch(int type, DataInputStream in) throws Exception {
        MapView map = engine.mapView;
        // Types without a case, RESOURCE among them, are skipped without reading their payload.
        switch (type) {
            case LOGIN_REPLY: {
                Loader loader = engine.loader;
                loader.playerName = in.readUTF();
                // available() here counts the bytes left after the name. All of them become the
                // loader's data.
                byte[] data = new byte[in.available()];
                in.readFully(data);
                loader.data = data;
                // The account comes from the login data, not from the reply.
                account = GameData.address;
                loggedIn = true;
                engine.controller.accountName = account;
                engine.changeState(4);
                break;
            }
            case ERROR:
                showError(in.readUTF());
                break;
            case LOAD:
                map.load(in);
                engine.mapData = engine.controller.poReader;
                break;
            case READ_STATE:
                map.readState(in);
                break;
            case SET_FULL_REDRAW:
                map.setFullRedraw(in.readBoolean());
                break;
            case SET_VIEW:
                // Java evaluates arguments left to right, so the reads follow the payload order
                // here and in the calls below.
                map.setView(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case SET_CLAMP_BOUNDS:
                map.setClampBounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case SET_TOP_LABEL:
                map.setTopLabel(in.readUTF());
                break;
            case SET_BOTTOM_LABEL:
                map.setBottomLabel(in.readUTF());
                break;
            case JUMP_TO_CELL:
                map.jumpToCell(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                // The next message is handled only after the camera move ends.
                waitCamera();
                break;
            case JUMP_TO_RELATIVE_CELL:
                map.jumpToRelativeCell(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                waitCamera();
                break;
            case MOVE_RELATIVE:
                map.moveRelative(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                waitCamera();
                break;
            case MOVE_TO_PIXEL:
                map.moveToPixel(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                waitCamera();
                break;
            case MOVE_TO_GRID:
                map.moveToGrid(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                waitCamera();
                break;
            case MOVE_GRID_RELATIVE:
                map.moveGridRelative(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                waitCamera();
                break;
            case SELECT_SPRITE:
                map.selectSprite(in.readInt(), in.readInt(), in.readInt());
                waitCamera();
                break;
            case ADD_TWEEN:
                map.addTween(in.readInt(), in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case ADD_BAR:
                map.addBar(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case WAIT_SPRITE: {
                // A walk is done once no step is left on two looks a frame apart: between two
                // steps of a path the time left is 0 until the next frame starts the next one.
                int id = in.readInt();
                // Even an idle sprite costs two 40 ms sleeps, 80 ms, before the next message.
                for (int idle = 0; running && idle < 2; Thread.sleep(40L)) {
                    idle = map.getSpriteRemaining(id) > 0 ? 0 : idle + 1;
                }
                break;
            }
            case SET_HANDLE: {
                Handle handle = new Handle(engine, in);
                // retain() must come before load(), which only asks for the slots retain() filled,
                // and both must come before the handle reaches the map.
                handle.poType.header.retain();
                handle.poType.header.load();
                engine.loader.update();
                map.setHandle(handle);
                break;
            }
            case SET_VIEW_MODE:
                map.setViewMode(in.readInt());
                break;
            case SET_ANIM_FRAME:
                map.setAnimFrame(in.readInt());
                break;
            case MOVE_SPRITE_TO:
                map.moveSpriteTo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case SET_SPRITE_TARGET:
                map.setSpriteTarget(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case OFFSET_SPRITE_TARGET:
                map.offsetSpriteTarget(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case RESTORE_VIEW:
                map.restoreView(in.readInt());
                break;
            case SHOW_INPUT:
                map.showInput();
                break;
            case HIDE_INPUT:
                map.hideInput();
                break;
            case CLEAR_INPUT:
                map.clearInput();
                break;
            case SUBMIT_INPUT:
                map.submitInput();
                break;
            case ADD_SPRITE:
                map.addSpriteFull(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readInt());
                break;
            case REMOVE_SPRITES:
                // An int count, then that many ids.
                map.markSpritesRemoved(IoUtil.readIntArray(in, in.readInt()));
                break;
            case APPEND_TEXT:
                map.appendText(in.readUTF());
                break;
            case APPEND_SELECTED_TEXT:
                map.appendSelectedText();
                break;
            case LABELS:
                engine.labels.inputLabelId = in.readShort();
                engine.labels.texts = IoUtil.readUtfArrayPrefixed(in);
                break;
            case SOFT_KEYS: {
                engine.softKeyIds = IoUtil.readShortArrayPrefixed(in);
                engine.menu.keyLabels = IoUtil.readShortPrefixedBytes(in);
                engine.menu.title = in.readUTF();
                // The three MultiTapInput tables are set only after every mode is read, so a
                // failed read leaves the old ones whole.
                int modes = in.readUnsignedShort();
                String[] names = new String[modes];
                short[][] keys = new short[modes][];
                String[][] chars = new String[modes][];
                for (int i = 0; i < modes; i++) {
                    names[i] = in.readUTF();
                    keys[i] = IoUtil.readShortArrayPrefixed(in);
                    chars[i] = IoUtil.readUtfArrayPrefixed(in);
                }
                MultiTapInput.keyLabels = names;
                MultiTapInput.keyCharIndexes = keys;
                MultiTapInput.keyChars = chars;
                break;
            }
            case SOUND: {
                // Signed byte: 0 is music, 1 an effect.
                int slot = in.readByte();
                int token = in.readInt();
                String contentType = in.readUTF();
                // Everything after the content type is the sound data.
                byte[] data = new byte[in.available()];
                in.readFully(data);
                SoundManager.instance.play(slot, token, contentType, data);
                break;
            }
            case FORM: {
                formItem = in.readShort();
                String title = in.readUTF();
                String text = in.readUTF();
                String status = in.readUTF();
                MainCanvas.backCommandId = in.readShort();
                MainCanvas.acceptCommandId = in.readShort();
                engine.openForm(title, text, status, TextField.ANY, in.readUTF(), in.readUTF());
                break;
            }
        }
    }

    // A camera move of mode 1 on the map runs to its end before the next message.
    private void waitCamera() throws InterruptedException {
        Object lock = engine.loader.lock;
        synchronized (lock) {
            // Waits in 50 ms slices and rechecks running, so cancel() ends the wait without a
            // notify.
            while (running && engine.mapView.moveState == 1 && engine.mapView.getViewMode() == 1) {
                lock.wait(50L);
            }
        }
    }

    // A failed write leaves the reader to find the connection's end.
    private synchronized void write(int type, byte[] payload, boolean flush) {
        try {
            // The method is synchronized, so messages written from different threads never
            // interleave.
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            if (flush) {
                out.flush();
            }
        } catch (Throwable ignored) {
        }
    }

    // Sends the values as shorts.
    final void sendShorts(int type, int[] values, boolean now) {
        // Two bytes per value, so {5, 7} gives a 4-byte payload.
        byte[] payload = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            IoUtil.putShort(values[i], payload, i * 2);
        }
        write(type, payload, now);
    }

    public final void send(int type, String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(text);
        } catch (Throwable ignored) {
        }
        write(type, bytes.toByteArray(), true);
    }

    final void sendRequest(int type, int key, int param) {
        // 1 byte type, 2 bytes key, 4 bytes param.
        byte[] payload = new byte[7];
        payload[0] = (byte) type;
        IoUtil.putShort(key, payload, 1);
        IoUtil.putInt(param, payload, 3);
        write(REQUEST, payload, true);
    }

    public final void select(int id, boolean now) {
        // With now false the message is written but not flushed.
        sendShorts(SELECT, new int[] { id }, now);
    }

    // The text typed for item index of the open form, sent with the index.
    public final void setItemText(int index, String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeShort(index);
            data.writeUTF(text);
        } catch (Throwable ignored) {
        }
        write(ITEM_TEXT, bytes.toByteArray(), true);
    }

    // Opens a batch of resource requests for 0, which refresh() sends; any other mode sends them as they come.
    public final void reset(int mode) {
        holding = mode == 0;
    }

    public final void refresh() {
        // Cleared first so that requests made from now on are sent as they come.
        holding = false;
        engine.loader.sendRequests();
    }
}
