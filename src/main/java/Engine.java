import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The game's state machine, built by MainCanvas. It owns the menus, the map, the session and the
 * caches; update() runs one step of the frame loop and refresh() draws the frame. State changes
 * asked from any thread take effect at the next update, in the frame loop.
 *
 * Key flag bits: digits 0-9 0x1..0x200, '*' 0x400, '#' 0x800, left soft key 0x1000, right soft
 * key 0x2000, fire 0x4000, left 0x8000, right 0x10000, up 0x20000, down 0x40000; status bits
 * 0x100000 hold, 0x200000 camera moving, 0x400000 map idle.
 */
public final class Engine {
    /**
     * These bits cover every key up to down (0x40000); the status bits from 0x100000 survive
     * readKeys.
     */
    private static final int KEY_BITS = 0x7ffff;
    /**
     * No state uses this value, so "nothing pending" differs from state 0.
     */
    private static final int NO_STATE = Integer.MIN_VALUE;

    MainCanvas canvas;
    boolean active;
    boolean paused;
    int state;
    int screenId;
    // Frames since the last state change, up to 2; keys count from 2 on.
    int inputLevel;
    // Milliseconds since the engine was built.
    int time;
    // Animation frames, ten a second.
    int frame;
    // Actions a tap on the map may do: moving the cursor and fire.
    int pointerFlags = 0x7c000;
    // Left and right soft key areas of the map screen: left, top, right, bottom each.
    short[] softKeys;
    // Server actions of the left and right soft keys, fire on the cursor cell, the middle area and a handle's action.
    short[] softKeyIds;
    long lastKeyTime;
    long lastInputTime;
    // The root of the map in play, null before one is loaded.
    Object mapData;

    GameData data;
    FrameSync frameSync;
    Controller controller;
    Labels labels;
    StatTable input;
    ResourceCache resourceCache;
    Loader loader;
    MenuScreen menu;
    MapView mapView;

    private long startTime;
    private boolean ready;
    private int flags;
    // Presses since the last readKeys, so a key released before the frame still counts.
    private int pressed;
    private final Object stateLock = new Object();
    private int pendingState = NO_STATE;
    private boolean formPending;

    public Engine(MainCanvas canvas) {
        this.canvas = canvas;
        startTime = System.currentTimeMillis();
        data = new GameData();
        frameSync = new FrameSync();
        controller = new Controller(this);
        labels = new Labels(this);
        input = new StatTable(this);
        resourceCache = new ResourceCache(this);
        loader = new Loader(this);
        menu = new MenuScreen(this);
        mapView = new MapView(this);
        controller.menuScreen = menu;
        SoundManager.instance = new SoundManager();
    }

    // Reads the texts and the key table; the title screen follows once the screen is known.
    public final boolean load() {
        Text.load();
        input.load();
        ready = true;
        return true;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final void destroy() {
        MainCanvas.running = false;
    }

    /**
     * Runs a task of MainCanvas on a new thread: -1 the frame loop, 1 open a URL, 2 send an SMS, 3
     * end the session, 4 start it.
     */
    public final void navigate(int task) {
        synchronized (MainCanvas.syncLock) {
            // The task is set under the lock before the thread starts, so the thread started next
            // finds it.
            MainCanvas.pendingAction = task;
        }
        new Thread(canvas).start();
    }

    public final void changeState(int s) {
        synchronized (stateLock) {
            // The change is only recorded; update applies it on the frame loop. A later call
            // before that update replaces it.
            pendingState = s;
        }
    }

    /**
     * Menu states show their screen; form states show their form; -2 ends the program; the other
     * actions of the menus lead on to those: 6 enters the game, 10 plays with the account known,
     * 11 logs in, 12 registers, 24 tries registering or logging in again, 52 picks a server, 53 a
     * main item, 54 fetches the server list.
     */
    private void apply(int s) {
        // The count of frames since the state change starts again.
        inputLevel = 0;
        switch (s) {
            case -2:
                MainCanvas.running = false;
                break;
            case 1:
                show(1);
                // Screen 1 is shown while task 4 starts the session on its own thread.
                navigate(4);
                break;
            case 6:
                // The previous map is dropped before the game screen is entered.
                mapData = null;
                controller.session.sendShorts(Session.ENTER, new int[0], true);
                show(3);
                break;
            case 10:
                // State 10 does what state 1 does.
                apply(1);
                break;
            case 11:
                // Logging in asks for no second name, so none is sent.
                GameData.mode = 4;
                GameData.secondName = null;
                apply(14);
                break;
            case 12:
                GameData.mode = 2;
                apply(14);
                break;
            case 24:
                // A retry repeats the step of the mode: 2 registers, anything else logs in.
                apply(GameData.mode == 2 ? 12 : 11);
                break;
            case 13:
                showForm(s, Text.NICKNAME_FORM, GameData.name, TextField.ANY);
                break;
            case 14:
                showForm(s, Text.ADDRESS_FORM, GameData.address, TextField.ANY);
                break;
            case 15:
                showForm(s, Text.PASSWORD_FORM, null, TextField.PASSWORD);
                break;
            case 19:
                showForm(s, Text.SECOND_NAME_FORM, GameData.secondName, TextField.ANY);
                break;
            case 26:
                showForm(s, Text.LOGIN_PASSWORD_FORM, null, TextField.PASSWORD);
                break;
            case 52:
                controller.selectServer(controller.lastSelected);
                apply(9);
                break;
            case 53:
                Text.selected = controller.lastSelected;
                // Item 0 enables music and effects, item 1 effects only, item 2 or more neither.
                RenderConfig.musicEnabled = Text.selected == 0;
                RenderConfig.effectsEnabled = Text.selected < 2;
                if (!RenderConfig.musicEnabled) {
                    RecordStoreRegistry.stop(0);
                }
                apply(9);
                break;
            case 54:
                controller.fetchServers();
                break;
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 21:
            case 22:
            case 25:
            case 30:
            case 31:
            case 50:
            case 51:
                show(s);
                break;
        }
    }

    private void show(int s) {
        screenId = s;
        state = s;
        menu.setState(s);
    }

    private void showForm(int s, int title, String text, int constraints) {
        openForm(Text.text(title), text, null, constraints, Text.text(Text.BACK_LABEL), Text.text(Text.OK_LABEL));
        // The state is set now; the form reaches the display only at the next update.
        state = s;
    }

    /**
     * Builds the input form in MainCanvas's fields; the next update shows it, with the
     * commands that MainCanvas.commandAction handles.
     */
    final void openForm(String title, String text, String status, int constraints, String backLabel, String takeLabel) {
        Form form = new Form(title);
        // Input is at most 64 characters; a null text gives an empty field.
        MainCanvas.inputField = new TextField(null, text == null ? "" : text, 64, constraints);
        form.append(MainCanvas.inputField);
        MainCanvas.statusItem = status == null ? null : new StringItem(null, status);
        if (status != null) {
            form.append(MainCanvas.statusItem);
        }
        MainCanvas.backCommand = new Command(backLabel, Command.BACK, 1);
        MainCanvas.acceptCommand = new Command(takeLabel, Command.OK, 1);
        form.addCommand(MainCanvas.backCommand);
        form.addCommand(MainCanvas.acceptCommand);
        form.setCommandListener(canvas);
        MainCanvas.form = form;
        formPending = true;
    }

    // One step of the frame loop.
    public final void update() {
        // The int counter of milliseconds wraps after about 24.8 days.
        time = (int) (System.currentTimeMillis() - startTime);
        // 2350 ms gives frame 23.
        frame = time / 100;
        if (inputLevel < 2) {
            inputLevel++;
        }
        // State 0 lasts until graphics exist. apply(50) then leaves state 0, so this runs once.
        if (state == 0 && GraphicsUtil.graphics != null) {
            apply(50);
            controller.fetchServers();
        }
        int next;
        // The pending state is taken and cleared under the lock, so a change asked during apply
        // waits for the next frame.
        synchronized (stateLock) {
            next = pendingState;
            pendingState = NO_STATE;
        }
        if (next != NO_STATE) {
            apply(next);
        }
        if (formPending) {
            formPending = false;
            // The form is shown here, on the frame loop, not on the thread that built it.
            MID.display.setCurrent(MainCanvas.form);
        }
        if (softKeys == null && GraphicsUtil.defaultFont != null) {
            int width = GraphicsUtil.screenWidth;
            int height = GraphicsUtil.screenHeight;
            // Each soft key area is 1.5 font heights tall, at the bottom corners. Width 240,
            // height 320 and font 16 give top 296, left 0..80 and right 160..240.
            int top = height - GraphicsUtil.defaultFont.getHeight() * 3 / 2;
            softKeys = new short[] { 0, (short) top, (short) (width / 3), (short) height, (short) (width - width / 3), (short) top, (short) width, (short) height };
        }
        switch (state) {
            case 1:
            case 2:
            case 50:
            case 51:
                titleKeys();
                break;
            case 3:
                gameKeys();
                break;
        }
        frameSync.finishFrame();
    }

    // The title screens draw no menu, so their soft keys are read here: left or fire to the menu, right to exit.
    private void titleKeys() {
        int keys = readKeys();
        // 0x2808 is the right soft key, '#' or 3. 0x5422 is fire, the left soft key, '*', 5 or 1.
        // In state 2 these never open the menu.
        if ((keys & 0x2808) != 0) {
            apply(-2);
        } else if ((keys & 0x5422) != 0 && state != 2) {
            apply(9);
        }
    }

    private void gameKeys() {
        MapView map = mapView;
        input.keyCode = input.pollKey();
        map.tick();
        if (!map.isIdle()) {
            // The session is changing the map: the keys wait for the next frame.
            return;
        }
        // Keys are read only when the map is idle, so earlier presses stay pending until then.
        int keys = readKeys();
        if (map.inputActive) {
            // While typing the soft keys show the input mode and the send label.
            if ((keys & 0x1000) != 0) {
                map.textInput.nextKey();
            } else if ((keys & 0x6000) != 0) {
                map.submitInput();
            } else if ((keys & 0x10000) != 0) {
                map.textInput.backspace();
            }
        } else if ((keys & 0x1000) != 0) {
            runSoftKey(0);
        } else if ((keys & 0x2000) != 0) {
            runSoftKey(1);
        } else if (map.getViewMode() == 2 && map.getHandle() != null) {
            map.getHandle().keyPressed(keys);
        } else if (map.getViewMode() == 1 && map.tileLayer != null) {
            // 0x4020 is fire or 5.
            if ((keys & 0x4020) != 0) {
                // Fire acts on the cursor's cell, as a tap on it does.
                runSoftKey(2);
                return;
            }
            // Left or 4, right or 6, up or 2, down or 8.
            int dx = (keys & 0x8010) != 0 ? -1 : (keys & 0x10040) != 0 ? 1 : 0;
            int dy = (keys & 0x20004) != 0 ? -1 : (keys & 0x40100) != 0 ? 1 : 0;
            if (dx != 0 || dy != 0) {
                if (map.tileLayer.hasGrid) {
                    map.moveGridRelative(dx, dy, 1, 150);
                } else {
                    map.jumpToRelativeCell(dx, dy, 1, 150);
                }
            }
        }
    }

    private void runSoftKey(int index) {
        // A missing entry or -1 means the key has no action.
        if (softKeyIds != null && softKeyIds.length > index && softKeyIds[index] != -1) {
            labels.runAction(softKeyIds[index], true);
        }
    }

    // Draws the frame: the map in the game, else the menu screen of the state.
    public final void refresh() {
        if (state == 3) {
            mapView.render();
        } else {
            menu.handleInput(state);
        }
    }

    public final void handleAction(int keys) {
        press(keys);
    }

    /**
     * Presses and readKeys may run on different threads, hence synchronized.
     */
    public final synchronized void press(int keys) {
        flags |= keys;
        pressed |= keys;
    }

    // The key and status bits; the key bits are taken, so each press is read once.
    public final synchronized int readKeys() {
        // pressed keeps a key that was pressed and released between frames, so it is still read
        // once.
        int keys = flags | pressed;
        pressed = 0;
        // Only the key bits are taken; status bits stay set.
        flags &= ~KEY_BITS;
        return keys;
    }

    public final synchronized int keyState() {
        return flags | pressed;
    }

    public final synchronized void setFlags(int bits) {
        flags |= bits;
    }

    public final synchronized void clearFlags(int mask) {
        // The mask keeps bits, clearing the rest from pending presses too.
        flags &= mask;
        pressed &= mask;
    }

    // A released key: its bits are cleared, but a press not yet read still counts.
    public final synchronized void applyKeyMask(int mask) {
        flags &= mask;
    }

    public final synchronized void resetInput() {
        flags &= ~KEY_BITS;
        pressed = 0;
        input.lastKeyCode = 0;
    }

    public final void setVolume(int volume) {
        SoundManager.instance.setVolume(volume);
    }

    // The font of that key, loaded from the server if needed; null for -1.
    public final BitmapFont getFont(int key) {
        // Any negative key gives null, not only -1.
        if (key < 0) {
            return null;
        }
        int slot = resourceCache.acquireFont(key, 0);
        // An empty slot is asked for; a filled one finishes its request at once.
        if (resourceCache.fonts[slot] == null) {
            controller.enqueue(3, key, 0);
        } else {
            resourceCache.finishRequest();
        }
        // This waits until every request sent is answered or the connection ends.
        loader.update();
        return resourceCache.getFont(slot);
    }

    // True for the account and the server of the logged in session.
    public static boolean isOnline(String name) {
        Session session = MainCanvas.instance.gameController.controller.session;
        // A null name is never online.
        return name != null && session.loggedIn && (name.equals(session.account) || name.equals(session.serverName));
    }
}
