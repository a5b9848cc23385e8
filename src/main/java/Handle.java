import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the server: a title and the options of stringTable[HandleFields.OPTION_TEXT] of its
 * po type, drawn as a list like the menus; an overlay is drawn over the screen it was opened on,
 * which the offscreen buffer or the kept handle holds. A handle with text input shows the line
 * being typed under the list.
 */
public final class Handle {
    Engine engine;
    int id;
    boolean overlay;
    boolean closesPrevious;
    boolean hasTextInput;
    String description;
    PoType poType;
    int selectedIndex;
    // Set between onShow and onHide.
    private boolean shown;
    // Layout of the last paint, for pointerPressed.
    private int listTop;
    private int rowHeight;

    // Reads the short id, the flag byte (1 overlay, 2 closes previous, 4 text input), the title and the po type.
    public Handle(Engine engine, DataInputStream in) throws IOException {
        this.engine = engine;
        // The id comes first, since PoType is given it too.
        id = in.readShort();
        int flags = in.readByte();
        overlay = (flags & 1) != 0;
        closesPrevious = (flags & 2) != 0;
        hasTextInput = (flags & 4) != 0;
        description = in.readUTF();
        // PoType reads the rest of the stream, so it must come after the title.
        poType = new PoType(engine, id, in);
        // A handle of an id already kept replaces that one.
        Handle kept = engine.resourceCache.findHandle(id);
        if (kept != null) {
            // The old handle's po type is released and it leaves the cache before this one is
            // added, so each id is kept once.
            kept.dispose();
        }
        engine.resourceCache.handles.addElement(this);
    }

    public final String[] options() {
        return poType.stringTable[HandleFields.OPTION_TEXT];
    }

    public final void paint() {
        GraphicsUtil.setupGraphics();
        ClipArea.resetClip();
        Handle kept = engine.mapView.getOldHandle();
        // A full screen clears; an overlay shows the kept handle if another one is shown, else the
        // offscreen buffer.
        if (!overlay) {
            GraphicsUtil.clearArea();
        } else if (kept != null && kept != this && kept.shown) {
            kept.paint();
            // The kept handle's paint changes the clip, so it is reset again.
            ClipArea.resetClip();
        } else {
            OffscreenBuffer.drawScrolled(0, 0);
        }
        Graphics g = GraphicsUtil.graphics;
        Font font = GraphicsUtil.defaultFont;
        String[] options = options();
        rowHeight = font.getHeight() * 3 / 2;
        // One row for the title, plus one for the input line.
        int rows = options.length + (hasTextInput ? 2 : 1);
        int width = GraphicsUtil.screenWidth - 8;
        // The panel is centred. Three options, no input and font 16 give row 24, height 96 and top
        // 112 on a 320 screen. Too many rows make top negative.
        int top = (GraphicsUtil.screenHeight - rows * rowHeight) / 2;
        g.setColor(0x2a2605);
        GraphicsUtil.fillClippedRect(4, top, width, rows * rowHeight);
        g.setColor(0xdfe087);
        g.drawString(description, GraphicsUtil.screenWidth / 2, top + rowHeight / 4, Graphics.TOP | Graphics.HCENTER);
        // listTop and rowHeight are kept for pointerPressed.
        listTop = top + rowHeight;
        for (int i = 0; i < options.length; i++) {
            int y = listTop + i * rowHeight;
            g.setColor(i == selectedIndex ? 0x473e0e : 0x1b1805);
            GraphicsUtil.fillClippedRect(4, y, width, rowHeight);
            g.setColor(i == selectedIndex ? 0xe0e186 : 0xe3f3f22);
            g.drawRect(4, y, width - 1, rowHeight - 1);
            g.setColor(i == selectedIndex ? 0xffffff : 0xc0c0c0);
            g.drawString(options[i], 9, y + rowHeight / 4, Graphics.TOP | Graphics.LEFT);
        }
        if (hasTextInput) {
            g.setColor(0xffffff);
            g.drawString(engine.mapView.textInput.getText() + "_", 9, listTop + options.length * rowHeight + rowHeight / 4, Graphics.TOP | Graphics.LEFT);
        }
        byte[] keyLabels = engine.menu.keyLabels;
        if (hasTextInput && keyLabels != null) {
            // The input mode and send labels of the soft keys.
            int y = GraphicsUtil.screenHeight - font.getHeight() - 2;
            g.setColor(0xdfe087);
            g.drawString(engine.labels.getText(keyLabels[0]), 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.labels.getText(keyLabels[2]), GraphicsUtil.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Up and down (bits 0x20000, 0x40000) move the selection; fire (0x4000) sends it.
    public final void keyPressed(int keys) {
        if ((keys & 0x20000) != 0) {
            // The selection is clamped to the list. With no options, down sets it to -1.
            selectedIndex = Math.max(0, selectedIndex - 1);
        } else if ((keys & 0x40000) != 0) {
            selectedIndex = Math.min(options().length - 1, selectedIndex + 1);
        } else if ((keys & 0x4000) != 0 && options().length > 0) {
            engine.controller.session.select(selectedIndex, true);
        }
    }

    // A tap on an option selects and sends it.
    public final boolean pointerPressed(int x, int y) {
        // Before the first paint rowHeight is 0 and no row matches. Taps on the title or the input
        // line fall outside the options.
        int row = rowHeight == 0 || y < listTop ? -1 : (y - listTop) / rowHeight;
        if (row < 0 || row >= options().length) {
            return false;
        }
        selectedIndex = row;
        engine.controller.session.select(row, true);
        return true;
    }

    public final void onShow() {
        shown = true;
    }

    public final void onHide() {
        shown = false;
    }

    // Keys pressed for the screen before do not act on this one.
    public final void afterShow() {
        // Pending presses and key bits are dropped.
        engine.resetInput();
    }

    // The text typed on this screen belongs to it only.
    public final void afterHide() {
        if (hasTextInput) {
            engine.mapView.textInput.clear();
        }
    }

    public final void dispose() {
        poType.header.release();
        engine.resourceCache.removeHandle(id);
    }
}
