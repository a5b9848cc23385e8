import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game against the server stand-in: logged in, "Go" enters the town; the map, then the
 * server's screens (handles) over it. Each test starts and ends on the map view.
 */
public class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // Tile colours of the town's image: grass, road, water, wall.
    static final int[] TILE_RGB = { 0x4c9a3a, 0xc8a86e, 0x2f63c4, 0x6e6e6e };
    static Engine engine;
    static MapView map;

    @BeforeClass
    public static void enterTheGame() throws Exception {
        Emulator.startServer();
        engine = Emulator.startMidlet();
        map = engine.mapView;
        Emulator.waitState(31);
        // The account is filled in directly instead of through the forms, so play can log in.
        GameData.address = "max@home";
        GameData.password = "secret4";
        GameData.secondName = "Max";
        play();
    }

    // Logs in (the state the account forms end in), then "Go" enters the town.
    static void play() throws Exception {
        // From state 1 the login ends in state 4; the left soft key there goes on to state 3, the
        // map.
        engine.changeState(1);
        Emulator.waitState(4);
        Emulator.key(LEFT_SOFT);
        Emulator.waitState(3);
        waitLabel(0, "Welcome, max!");
    }

    @Test
    public void enteringLoadsTheMapAndKeepsItsResources() throws Exception {
        assertEquals("Meadow town", map.tileLayer.name);
        assertEquals(20, map.tileLayer.cols);
        assertEquals(16, map.tileLayer.rows);
        assertEquals(3, list().count);
        // Sprites must be kept in ascending sortKey order for drawing.
        assertSorted();
        assertEquals("Menu", engine.labels.getText(4));
        assertEquals("Leave", engine.labels.getText(6));
        // The root's children, their images and the fonts sit in their slots and in record stores.
        ResourceCache cache = engine.resourceCache;
        for (int key : new int[] { 20, 21, 22, 3, 4, 10, 11, 12 }) {
            assertNotNull("po type " + key, cache.poTypes[cache.findPoTypeSlot(key)]);
        }
        for (int key : new int[] { 20, 3, 4, 5, 10, 11, 12 }) {
            assertNotNull("image " + key, cache.images[cache.findImageSlot(key)]);
        }
        assertNotNull(cache.fonts[cache.findFontSlot(0)]);
        assertNotNull(cache.fonts[cache.findFontSlot(1)]);
        // A resource is also kept in its record store, not only in the cache slots.
        assertTrue(RecordStoreUtil.exists("c_2_20") && RecordStoreUtil.exists("c_1_20") && RecordStoreUtil.exists("c_3_1"));
        // Back in the town after the arena, its sheet comes from a kept copy of the request's
        // param (0); a copy of another param is not used, the server is asked. The arena's
        // resources are let go again.
        int images = imageRefs();
        keepTownSheet("Stale town", 1);
        // The same image reference count after a trip to the arena and back means the arena's
        // images were released.
        assertEquals(images, imageRefs());
        assertEquals("Meadow town", map.tileLayer.name);
        keepTownSheet("Kept town", 0);
        assertEquals("Kept town", map.tileLayer.name);
    }

    // Keeps the town's sheet under that name and param in its record store, then goes to the arena and back.
    static void keepTownSheet(String name, int param) throws Exception {
        GameServer.Po sheet = GameServer.po(GameServer.TOWN.key);
        sheet.strings = new String[][] { { name, "" } };
        DataBuffer record = new DataBuffer();
        // A kept record is the request's param as an int, followed by the po type's bytes.
        record.dataOut.writeInt(param);
        record.dataOut.write(sheet.bytes());
        RecordStoreUtil.replaceRecord("c_2_20", record.toBytes());
        action(6);
        waitLabel(0, "max enters the arena");
        action(3);
        waitLabel(0, "Welcome, max!");
    }

    @Test
    public void theArenaStepsTheGridCells() throws Exception {
        action(6);
        waitLabel(0, "max enters the arena");
        // "Step right" twice: the second starts from the grid cell of the place the server sent.
        action(0);
        action(0);
        Emulator.waitFor("two steps right", new Emulator.Check() {
            public boolean ok() throws Exception {
                return sprite(1).gridCol == 2 && sprite(1).moveKind == 0;
            }
        });
        assertEquals(2, sprite(1).gridRow);
        action(3);
        waitLabel(0, "Welcome, max!");
    }

    @Test
    public void cursorAndCameraStayOnTheMap() throws Exception {
        // Cell 19, 15 is the bottom-right cell of the 20 x 16 town.
        map.jumpToCell(19, 15, 0, 0);
        // An arrow key moves the cursor one cell, but not off the map.
        Emulator.key(RIGHT);
        // RIGHT at the last column leaves the cursor where it is.
        assertCursor(19, 15);
        Emulator.key(UP);
        assertCursor(19, 14);
        Emulator.key(LEFT);
        assertCursor(18, 14);
        // The camera stops at the map's right and bottom edges.
        assertEquals(8, map.tileLayer.scrollCol);
        assertEquals(4, map.tileLayer.scrollRow);
        assertBufferShowsMap();
        // Opening and closing a handle redraws the whole buffer; scrolling back then wraps it.
        action(7);
        Emulator.waitFor("the redrawn map", new Emulator.Check() {
            public boolean ok() {
                return map.getViewMode() == 1 && OffscreenBuffer.scrollX == 0 && !OffscreenBuffer.stale;
            }
        });
        map.jumpToCell(0, 0, 1, 333);
        assertCursor(0, 0);
        assertEquals(0, map.tileLayer.scrollCol);
        assertEquals(0, map.tileLayer.scrollRow);
        // Scrolling back 8 columns from a buffer scroll of 0 wraps -128 to 80; 4 rows back wraps
        // -64 to 176.
        assertEquals(208 - 8 * 16, OffscreenBuffer.scrollX);
        assertEquals(240 - 4 * 16, OffscreenBuffer.scrollY);
        assertBufferShowsMap();
    }

    @Test
    public void actingOnAFreeCellWalksThePath() throws Exception {
        SpriteNode player = sprite(1);
        assertEquals(2, player.col);
        assertEquals(2, player.row);
        map.jumpToCell(2, 2, 0, 0);
        Emulator.key(RIGHT);
        Emulator.key(DOWN);
        assertCursor(3, 3);
        assertReach(3, 3, 2);
        Emulator.key(FIRE);
        // Walking right, then down; standing, facing down, on the cell when the path ends.
        String poses = "";
        // Waits up to about 500 sleeps for the walk to start, so that only poses from the walk are
        // collected.
        for (int i = 0; i < 500 && player.path == null; i++) {
            Thread.sleep(2);
        }
        while (player.path != null || player.moveKind != 0) {
            if (!poses.endsWith("" + player.pose)) {
                poses += player.pose;
            }
            Thread.sleep(2);
        }
        assertEquals(4, player.pose);
        assertTrue(poses, poses.endsWith("68"));
        // The centre of cell 3 with 16-pixel cells: 3 * 16 + 8 = 56.
        assertEquals(3 * 16 + 8, player.x);
        assertEquals(3 * 16 + 8, player.y);
        waitLabel(2, "2 steps");
        // A row below the trader now: after him in the drawing order, before the guard.
        assertEquals(2, list().head.id);
        assertEquals(1, list().head.next.id);
        assertSorted();
        // Distances from the new cell, up to the length of the block table + 1 steps.
        assertReach(3, 3, 0);
        assertReach(2, 2, 2);
        assertReach(17, 4, 15);
        assertReach(18, 4, 127);
        assertReach(9, 2, 127);
        assertReach(0, 0, 127);
    }

    @Test
    public void serverChangesTheMapAndTypedTextRises() throws Exception {
        // The pet comes and goes.
        action(3);
        Emulator.waitFor("the pet", new Emulator.Check() {
            public boolean ok() throws Exception {
                return sprite(4) != null;
            }
        });
        assertEquals("Rex", sprite(4).name);
        action(3);
        Emulator.waitFor("no pet", new Emulator.Check() {
            public boolean ok() throws Exception {
                return sprite(4) == null;
            }
        });
        // "Say...": multi-tap "ok", fire sends it and the server's tween shows it.
        action(0);
        Emulator.waitFor("typing", new Emulator.Check() {
            public boolean ok() {
                return map.inputActive;
            }
        });
        // The keys '6' and '5' are their MIDP KEY_NUM codes: multi-tap 666 gives 'o' and 55 gives
        // 'k'.
        for (char key : "66655".toCharArray()) {
            Emulator.key(key);
        }
        Emulator.key(FIRE);
        assertTween("ok");
        assertFalse(map.inputActive);
    }

    @Test
    public void actionsOverlayKeepsItsSelectionInBoundsAndCloses() throws Exception {
        Handle actions = openActions();
        assertTrue(actions.overlay);
        assertEquals(8, actions.options().length);
        Emulator.key(UP);
        Emulator.key(DOWN);
        Emulator.key(UP);
        Emulator.key(UP);
        // UP on the first option does not wrap around to the last.
        assertSelected(actions, 0);
        for (int i = 0; i < 9; i++) {
            Emulator.key(DOWN);
        }
        // Nine DOWN presses over 8 options stop at the last one, index 7.
        assertSelected(actions, 7);
        // Fire sends "Close": the server restores the map view.
        Emulator.key(FIRE);
        waitForMap();
        assertNull(map.getHandle());
        // Opened again, it replaces the one the cache kept.
        Handle again = openActions();
        assertSame(again, engine.resourceCache.findHandle(1));
        // Seven DOWN presses reach option 7, "Close", so the test ends on the map.
        for (int i = 0; i < 7; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        waitForMap();
    }

    @Test
    public void tradeReplacesThePersonHandle() throws Exception {
        map.jumpToCell(9, 2, 0, 0);
        Emulator.key(FIRE);
        waitForHandle(2);
        assertTrue(map.getHandle().overlay);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        Handle trade = waitForHandle(3);
        assertFalse(trade.overlay);
        assertTrue(trade.closesPrevious);
        assertEquals("Tom's goods", trade.description);
        Emulator.key(FIRE);
        waitLabel(2, "You bought: Apple");
        waitForMap();
    }

    @Test
    public void lookAroundMovesTheCameraAwayAndBackAndTheSparkleEnds() throws Exception {
        SpriteNode player = sprite(1);
        map.jumpToCell(player.col, player.row, 0, 0);
        // The camera goes 48 pixels right of the player first, then comes back to him.
        action(4);
        waitField("targetX", player.x + 48);
        waitField("cursorX", player.x);
        // The sparkle rises over the player, then ends.
        action(5);
        final Vector<?> bars = (Vector<?>) Emulator.field(map, "progressBars");
        Emulator.waitFor("the sparkle", new Emulator.Check() {
            public boolean ok() {
                return !bars.isEmpty();
            }
        });
        ProgressBar bar = (ProgressBar) bars.elementAt(0);
        assertEquals(player.x, bar.x);
        assertTrue(bar.toY < player.y);
        Emulator.waitFor("the sparkle's end", new Emulator.Check() {
            public boolean ok() {
                return bars.isEmpty();
            }
        });
    }

    @Test
    public void aStepPlaysItsEffectOnlyWithTheSoundChosen() throws Exception {
        // "Music and effects", the first choice: the step's effect (660 Hz, 60 ms) makes the player of slot 1.
        RecordStoreRegistry.closeAll();
        walkTo(3, 2);
        // The token for 660 Hz and 60 ms is 660 * 1000 + 60.
        assertEquals(660060, ((int[]) Emulator.field(RecordStoreRegistry.class, "tokens"))[1]);
        assertNotNull(((Object[]) Emulator.field(RecordStoreRegistry.class, "players"))[1]);
        // "Leave", then "No sound", the last choice: neither entering again nor the step makes one.
        Emulator.key(RIGHT_SOFT);
        Emulator.waitState(9);
        // State 8 is the selection menu; two DOWN presses reach "No sound".
        Emulator.go(8);
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        Emulator.waitState(9);
        RecordStoreRegistry.closeAll();
        play();
        walkTo(3, 2);
        assertNull(((Object[]) Emulator.field(RecordStoreRegistry.class, "players"))[1]);
        // Walking back to 2,2 puts the player where the other tests expect him, whatever order
        // they run in.
        walkTo(2, 2);
    }

    // Fire on a free cell: the player walks there.
    static void walkTo(final int col, final int row) throws Exception {
        map.jumpToCell(col, row, 0, 0);
        Emulator.key(FIRE);
        Emulator.waitFor("the walk to " + col + "," + row, new Emulator.Check() {
            public boolean ok() throws Exception {
                SpriteNode player = sprite(1);
                return player.col == col && player.row == row && player.path == null && player.moveKind == 0;
            }
        });
    }

    static void waitField(final String name, final int value) throws Exception {
        Emulator.waitFor(name + " " + value, new Emulator.Check() {
            public boolean ok() throws Exception {
                return (Integer) Emulator.field(map, name) == value;
            }
        });
    }

    @Test
    public void quickChatAppendsTappedOptionsAndSendsOnlyText() throws Exception {
        action(1);
        Emulator.waitFor("the quick chat", new Emulator.Check() {
            public boolean ok() throws Exception {
                return map.getHandle() != null && map.getHandle().id == 4 && (Integer) Emulator.field(map.getHandle(), "rowHeight") > 0;
            }
        });
        assertTrue(map.getHandle().hasTextInput && map.inputActive);
        // "Send" with no text sends nothing, else the server would close the handle before the
        // next tap, which has its text appended.
        tapOption(2);
        // Gives a wrongly sent empty "Send" time to close the handle before the next tap.
        Thread.sleep(150);
        tapOption(0);
        Emulator.waitFor("the tapped text", new Emulator.Check() {
            public boolean ok() {
                return map.textInput.getText().equals("Hello ");
            }
        });
        assertEquals(4, map.getHandle().id);
        tapOption(2);
        waitForMap();
        assertTween("Hello");
        assertFalse(map.inputActive);
    }

    @Test
    public void noteFormSendsItsTextThenTheCommand() throws Exception {
        action(2);
        Emulator.waitFor("the form", new Emulator.Check() {
            public boolean ok() {
                return MainCanvas.form != null && MID.display.getCurrent() == MainCanvas.form;
            }
        });
        assertEquals(3, engine.state);
        MainCanvas.inputField.setString("buy rope");
        MainCanvas.instance.commandAction(MainCanvas.acceptCommand, MainCanvas.form);
        // Accepting the form acts before commandAction returns, so the text and the closed form
        // can be checked at once.
        assertEquals("buy rope", map.textInput.getText());
        assertNull(MainCanvas.form);
        assertTween("Noted: buy rope");
        assertSame(MainCanvas.instance, MID.display.getCurrent());
    }

    // All references held on images.
    static int imageRefs() {
        int sum = 0;
        for (short refs : engine.resourceCache.imageRefCounts) {
            sum += refs;
        }
        return sum;
    }

    static NodeList list() throws Exception {
        return (NodeList) Emulator.field(map, "spriteList");
    }

    static SpriteNode sprite(int id) throws Exception {
        for (SpriteNode n = list().head; n != null; n = n.next) {
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    static void assertSorted() throws Exception {
        for (SpriteNode n = list().head; n.next != null; n = n.next) {
            assertTrue(n.sortKey <= n.next.sortKey);
        }
    }

    static void assertReach(int col, int row, int steps) throws Exception {
        byte[] reach = (byte[]) Emulator.field(map, "reachable");
        // reachable is row-major over the town's 20 columns.
        assertEquals(col + "," + row, steps, reach[col + row * 20]);
    }

    static void assertCursor(int col, int row) throws Exception {
        Emulator.waitFor("the cursor's move", new Emulator.Check() {
            public boolean ok() {
                // moveState 0 means the cursor has finished moving.
                return map.moveState == 0;
            }
        });
        assertEquals(col, map.cursorCol);
        assertEquals(row, map.cursorRow);
    }

    // Every cell of the wrapped buffer holds the map's tile that the scroll position puts there.
    static void assertBufferShowsMap() {
        TileLayer layer = map.tileLayer;
        int w = OffscreenBuffer.width, h = OffscreenBuffer.height;
        int[] rgb = new int[w * h];
        OffscreenBuffer.image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int r = 0; r < h / 16; r++) {
            for (int c = 0; c < w / 16; c++) {
                int col = layer.scrollCol + c, row = layer.scrollRow + r;
                // Samples the centre pixel of each 16-pixel cell. Since scrollX is below w, % w
                // wraps it back into the buffer.
                int x = (OffscreenBuffer.scrollX + c * 16 + 8) % w, y = (OffscreenBuffer.scrollY + r * 16 + 8) % h;
                // Cells past the map's right or bottom edge must be black. The town's characters
                // ".=~#" pick grass, road, water and wall.
                int tile = col < 20 && row < 16 ? TILE_RGB[".=~#".indexOf(GameServer.TOWN.rows[row].charAt(col))] : 0;
                // The mask drops the alpha byte that getRGB returns.
                assertEquals("cell " + col + "," + row, tile, rgb[x + y * w] & 0xffffff);
            }
        }
    }

    static void assertTween(final String text) throws Exception {
        Emulator.waitFor("the tween " + text, new Emulator.Check() {
            public boolean ok() throws Exception {
                for (Object tween : (Vector<?>) Emulator.field(map, "tweens")) {
                    if (((TweenEffect) tween).text.equals(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    static void assertSelected(final Handle handle, final int index) throws Exception {
        Emulator.waitFor("option " + index, new Emulator.Check() {
            public boolean ok() {
                return handle.selectedIndex == index;
            }
        });
    }

    // Taps option i of the open handle where its last paint put it.
    static void tapOption(int i) throws Exception {
        Handle h = map.getHandle();
        assertNotNull("an open handle", h);
        int rowHeight = (Integer) Emulator.field(h, "rowHeight");
        // Presses the middle of row i, measured from where the handle's last paint put its list.
        MainCanvas.instance.pointerPressed(88, (Integer) Emulator.field(h, "listTop") + i * rowHeight + rowHeight / 2);
    }

    // The server's handle of that id, shown and settled.
    static Handle waitForHandle(final int id) throws Exception {
        Emulator.waitFor("handle " + id, new Emulator.Check() {
            public boolean ok() {
                // View mode 2 shows a handle. isIdle waits until it has settled, so keys reach it.
                return map.getViewMode() == 2 && map.getHandle() != null && map.getHandle().id == id && map.isIdle();
            }
        });
        return map.getHandle();
    }

    // The left soft key opens the "Actions" handle.
    static Handle openActions() throws Exception {
        Emulator.key(LEFT_SOFT);
        Handle actions = waitForHandle(1);
        // The handle opens on option 0 every time, so action(i) needs exactly i DOWN presses.
        assertEquals(0, actions.selectedIndex);
        return actions;
    }

    // Picks option i of the "Actions" handle.
    static void action(int i) throws Exception {
        openActions();
        for (; i > 0; i--) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
    }

    static void waitForMap() throws Exception {
        Emulator.waitFor("the map view", new Emulator.Check() {
            public boolean ok() {
                // View mode 1 is the bare map, with no handle over it.
                return map.getViewMode() == 1 && map.isIdle();
            }
        });
    }

    static void waitLabel(final int id, final String text) throws Exception {
        Emulator.waitFor("label " + text, new Emulator.Check() {
            public boolean ok() {
                return engine.labels.getText(id).equals(text);
            }
        });
    }
}
