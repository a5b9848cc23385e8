import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * The key table: pairs of a key code (even index) and the action bits it presses (odd index),
 * kept compressed in the record store "keys". Keys not in the table press their default action.
 */
public final class StatTable {
    private static final String STORE = "keys";

    Engine owner;
    int[] entries;
    int count;
    // The last key pressed, until pollKey takes it.
    int lastKeyCode;
    // The key of the current game frame.
    int keyCode;
    private int leftSoftKey;
    private int rightSoftKey;

    public StatTable(Engine owner) {
        this.owner = owner;
    }

    // Reads the stored table; a missing or unreadable one leaves it empty.
    public final void load() {
        entries = null;
        count = 0;
        try {
            // Only the first record of "keys" is read. Any failure to read or inflate it ends in
            // the catch below.
            byte[] data = RecordStoreUtil.readFirstRecord(STORE)[0];
            if (data != null) {
                DataInputStream in = new DataInputStream(new ZInputStream(new ByteArrayInputStream(data), (byte) 0));
                int total = in.readShort();
                for (int i = 0; i < total; i++) {
                    // count counts ints, not pairs, so one stored pair adds 2.
                    entries = IoUtil.appendInt(in.readInt(), entries, count++, 20);
                }
            }
        } catch (Throwable t) {
            // A table that was only partly read is dropped whole, so entries never holds a
            // half-read pair.
            entries = null;
            count = 0;
        }
        // The soft key codes are detected again on every load, even when the table is empty.
        // actionForKey compares keys against them.
        Bounds bounds = new Bounds();
        MainCanvas.instance.detectKeyCodes(bounds);
        leftSoftKey = bounds.leftSoftKey;
        rightSoftKey = bounds.rightSoftKey;
    }

    public final void save() {
        try {
            DataBuffer buffer = new DataBuffer();
            buffer.dataOut.writeShort(count);
            for (int i = 0; i < count; i++) {
                buffer.dataOut.writeInt(entries[i]);
            }
            RecordStoreUtil.replaceRecord(STORE, buffer.toBytes());
        } catch (Throwable ignored) {
        }
    }

    // The key code stored for the action bits, or 0.
    public final int keyCodeFor(int mask) {
        // Odd indexes hold the action bits. The first pair whose bits equal mask exactly wins.
        for (int i = 1; i < count; i += 2) {
            if (entries[i] == mask) {
                return entries[i - 1];
            }
        }
        return 0;
    }

    public final int pollKey() {
        // A key is handed out once; every later call returns 0 until another key is pressed.
        int key = lastKeyCode;
        lastKeyCode = 0;
        return key;
    }

    public final void pressAction(int key, int action) {
        owner.press(action);
    }

    /**
     * The default action of a key that the table does not hold: digits, '*' and '#' press their
     * own bits, then the soft keys and the game actions.
     */
    public final int actionForKey(int key) {
        // A key the table holds returns 0 here, so its default action is never pressed as well.
        for (int i = 0; i < count; i += 2) {
            if (entries[i] == key) {
                return 0;
            }
        }
        if (key >= '0' && key <= '9') {
            // Each action is one bit: '0' gives 0x1, '9' gives 0x200, and DOWN is the highest at
            // 0x40000, so all 19 bits fit in 0x7ffff.
            return 1 << (key - '0');
        }
        if (key == '*') {
            return 0x400;
        }
        if (key == '#') {
            return 0x800;
        }
        if (key == leftSoftKey) {
            return 0x1000;
        }
        if (key == rightSoftKey) {
            return 0x2000;
        }
        // Canvas.getGameAction throws IllegalArgumentException for a code that is not a key; such
        // a key presses nothing.
        try {
            switch (MainCanvas.instance.getGameAction(key)) {
                case Canvas.FIRE:
                    return 0x4000;
                case Canvas.LEFT:
                    return 0x8000;
                case Canvas.RIGHT:
                    return 0x10000;
                case Canvas.UP:
                    return 0x20000;
                case Canvas.DOWN:
                    return 0x40000;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
