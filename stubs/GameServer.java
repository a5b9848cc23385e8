import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game server and its server list, which can't be had: one plain program on
 * 127.0.0.1 that serves the server list over HTTP (GET /servers) and the game over a socket, in
 * the framing and formats that Session, Loader, PoType, TileLayer, MapView and Handle read.
 * Accounts live in memory; two small maps (a town and a grid arena), their po types and their
 * plain coloured images are built in code, and every answer is computed from the requests.
 * Start: java -cp target/classes GameServer <httpPort> <gamePort>
 */
public final class GameServer {
    // Client to server (Session).
    static final int LOGIN = 1, REQUEST = 2, TEXT = 30, SELECT = 31, ACTION = 32, ENTER = 33, CELL = 34, ITEM_TEXT = 35;
    // Server to client (Session).
    static final int LOGIN_REPLY = 1, RESOURCE = 2, ERROR = 3, LOAD = 10, READ_STATE = 11;
    static final int SET_FULL_REDRAW = 12, SET_VIEW = 13, SET_CLAMP_BOUNDS = 14, SET_TOP_LABEL = 15;
    static final int SET_BOTTOM_LABEL = 16, JUMP_TO_CELL = 17, JUMP_TO_RELATIVE_CELL = 18;
    static final int MOVE_RELATIVE = 19, MOVE_TO_PIXEL = 20, MOVE_TO_GRID = 21, MOVE_GRID_RELATIVE = 22;
    static final int SELECT_SPRITE = 23, ADD_TWEEN = 24, ADD_BAR = 25, WAIT_SPRITE = 26, SET_HANDLE = 27;
    static final int SET_VIEW_MODE = 28, SET_ANIM_FRAME = 29, MOVE_SPRITE_TO = 30, SET_SPRITE_TARGET = 31;
    static final int OFFSET_SPRITE_TARGET = 32, RESTORE_VIEW = 33, SHOW_INPUT = 34, HIDE_INPUT = 35;
    static final int CLEAR_INPUT = 36, SUBMIT_INPUT = 37, ADD_SPRITE = 38, REMOVE_SPRITES = 39;
    static final int APPEND_TEXT = 40, APPEND_SELECTED_TEXT = 41, LABELS = 50, SOFT_KEYS = 51, SOUND = 52;
    static final int FORM = 53;
    // Actions of the soft keys (Engine.softKeyIds): left, right, fire on the cursor cell, middle area.
    static final int MENU = 1, BACK = 2, ACT = 3, MIDDLE = 4;
    // The item of the "Note..." form.
    static final int NOTE_ITEM = 1;
    // Label ids: the HUD texts, the soft keys, the typed line, and MenuScreen.keyLabels (mode,
    // composing, send, first text), which the client rewrites and only the typing HUD shows.
    static final int L_TOP = 0, L_TOP_SUB = 1, L_BOTTOM = 2, L_BOTTOM_SUB = 3, L_LEFT = 4, L_COMPOSE = 5;
    static final int L_RIGHT = 6, L_INIT = 7, L_INPUT = 8, L_MODE = 9, L_SEND = 10;
    // Image keys (a map's tiles use the map's key); sprite kind k uses image and po type SPRITE + k.
    static final int IMG_BODY = 3, IMG_ARROWS = 4, IMG_HUD = 5, SPRITE = 10;
    // Po type keys; a map with key m has its sheet m, tile types m + 1, HUD m + 2. The client keeps
    // resources by key across maps, so no two differ under one key.
    static final int PO_BODY = 3, PO_ARROWS = 4;
    // Font keys (size, colour): labels, sprite names, tweens, warnings.
    static final int F_LABEL = 0, F_NAME = 1, F_TWEEN = 2, F_WARN = 3;
    static final int[][] FONTS = { { 0, 0xffffff }, { 0, 0xffff90 }, { 1, 0xffffff }, { 1, 0xff7060 } };
    // Handle ids.
    static final int H_ACTIONS = 1, H_PERSON = 2, H_TRADE = 3, H_CHAT = 4;
    // Sprite ids and kinds.
    static final int PLAYER = 1, PET = 4;
    static final int K_PLAYER = 0, K_TRADER = 1, K_GUARD = 2, K_PET = 3, K_DUMMY = 4;
    static final int[] KIND_RGB = { 0x3070ff, 0xff9020, 0xb83828, 0xff70c0, 0x9080a0 };
    // Screen, cells and HUD bars in pixels; ms per walked cell.
    static final int SCREEN_W = 176, SCREEN_H = 220, CELL_PX = 16, BAR = 18, STEP_MS = 200;
    // DirectionTables: left, right, up, down, then the diagonals.
    static final int[] DX = { -1, 1, 0, 0, -1, 1, -1, 1 };
    static final int[] DY = { 0, 0, -1, 1, -1, -1, 1, 1 };
    // READ_STATE block tables. On the town only the length counts: the client's reach overlay
    // marks cells up to length + 1 steps away, the others get the blocked cursor. On the arena:
    // steps 0..3 -> frameIds index of a marker.
    static final byte[] TOWN_TABLE = new byte[14];
    static final byte[] ARENA_TABLE = { 0, 1, 1, 2 };
    static final String[] ITEMS = { "Apple 2g", "Rope 5g", "Lamp 9g", "Nothing" };
    static final String[] PET_TEXTS = { "Rex", "Rex, your pet", "Fire: pat", "Woof, %s!" };

    static final World TOWN = new World("Meadow town", "Fire: walk/talk", ".=~#", 0, 20, new String[] {
        "####################",
        "#......=......~~~..#",
        "#......=......~~~..#",
        "#......=.......~~..#",
        "#==================#",
        "#......=.......~~..#",
        "#..###.=.......~~..#",
        "#..#...=........~..#",
        "#..#...=........~..#",
        "#......=====.......#",
        "#..........=.......#",
        "#...~~~....=...##..#",
        "#...~~~....=...##..#",
        "#..........=.......#",
        "#..........=.......#",
        "####################" },
            new int[][] { { PLAYER, K_PLAYER, 2, 2, 2 | 4 | 8 }, { 2, K_TRADER, 9, 2, 16 }, { 3, K_GUARD, 12, 10, 16 } },
            new String[][] { { "", "That's you", "Fire: stay" }, { "Tom", "Tom the trader", "Fire: talk", "Fresh apples, %s!" },
                { "Ada", "Ada the guard", "Fire: talk", "Keep the peace, %s." } },
            new int[][] { { 4, 5, 2 }, { 4, 17, 13 }, { 4, 3, 13 }, { 5, 1, 14 }, { 5, 18, 1 }, { 4, 9, 12 } });

    // Sand with stone pillars between the grid cells.
    static final World ARENA = new World("Arena", "Fire: move", ".o", 5, 30, new String[] { "o.o.o.o.o.", "..........",
        "o.o.o.o.o.", "..........", "o.o.o.o.o.", "..........", "o.o.o.o.o.", "..........", "o.o.o.o.o.", ".........." },
            new int[][] { { PLAYER, K_PLAYER, 0, 2, 2 | 4 | 8 }, { 5, K_DUMMY, 4, 2, 64 } },
            new String[][] { { "", "That's you", "Fire: stay" }, { "Dummy", "Training dummy", "Fire: talk", "...%s?" } },
            new int[0][]);
    static final World[] WORLDS = { TOWN, ARENA };

    // Accounts by address: password, nickname. Its lock also guards online.
    static final Map<String, String[]> ACCOUNTS = new HashMap<String, String[]>();
    static int online;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes GameServer <httpPort> <gamePort>");
            System.exit(2);
        }
        final int gamePort = Integer.parseInt(args[1]);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(args[0])), 0);
        http.createContext("/servers", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = serverList(gamePort).getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
        ServerSocket server = new ServerSocket(gamePort, 50, local);
        System.out.println("server list http://127.0.0.1:" + args[0] + "/servers, game 127.0.0.1:" + gamePort);
        while (true) {
            new Thread(new Conn(server.accept())).start();
        }
    }

    // Nine fields a server: name, host, port, region, online, status, ping, label, version. The
    // ping is the time spent on the reply.
    static String serverList(int gamePort) {
        long start = System.nanoTime();
        int players;
        synchronized (ACCOUNTS) {
            players = online;
        }
        String quarry = "quarry;127.0.0.1;" + (gamePort + 1) + ";local;0;closed;999;Quarry;1";
        long ping = Math.min(299, (System.nanoTime() - start) / 1000000);
        return "meadow;127.0.0.1;" + gamePort + ";local;1;" + players + " online;" + ping + ";Meadow;1;" + quarry;
    }

    // A map: rows of tile letters (tile id = index in tiles; ids 0 and 1 are walkable), a
    // grid x grid grid (0 = none), its key (see PO_BODY), sprites (id, kind, col, row (grid cell
    // on a grid map), flags), their texts (name, detail, caption, talk line) and decorations
    // (sheet frame, col, row).
    static final class World {
        final String name, about, tiles;
        final int grid, key, cols, rowCount, width, height;
        final String[] rows;
        final int[][] sprites, decor;
        final String[][] texts;

        World(String name, String about, String tiles, int grid, int key, String[] rows, int[][] sprites, String[][] texts,
                int[][] decor) {
            this.name = name;
            this.about = about;
            this.tiles = tiles;
            this.grid = grid;
            this.key = key;
            this.rows = rows;
            this.sprites = sprites;
            this.texts = texts;
            this.decor = decor;
            cols = rows[0].length();
            rowCount = rows.length;
            // Cells of the passability and of the paths: grid cells on a grid map.
            width = grid > 0 ? grid : cols;
            height = grid > 0 ? grid : rowCount;
        }

        // Map pixel of a cell's centre, or of a grid cell's corner (the centre of every second cell).
        int px(int c) {
            return (grid > 0 ? 2 * c + 1 : c) * CELL_PX + CELL_PX / 2;
        }

        // Index of the sprite other than the player on the cell, else 0.
        int npcAt(int c, int r) {
            for (int i = 1; i < sprites.length; i++) {
                if (sprites[i][2] == c && sprites[i][3] == r) {
                    return i;
                }
            }
            return 0;
        }

        boolean walkable(int c, int r) {
            return c >= 0 && r >= 0 && c < width && r < height && npcAt(c, r) == 0 && (grid > 0 || tiles.indexOf(rows[r].charAt(c)) < 2);
        }

        // One byte per cell: bit d set when a step in direction d stays on the map and on open,
        // free ground (4 directions on the town, 8 inside the grid).
        byte[] passability() {
            byte[] pass = new byte[width * height];
            for (int i = 0; i < pass.length; i++) {
                int c = i % width, r = i / width;
                for (int d = 0; d < (grid > 0 ? 8 : 4); d++) {
                    if (walkable(c, r) && walkable(c + DX[d], r + DY[d])) {
                        pass[i] |= 1 << d;
                    }
                }
            }
            return pass;
        }
    }

    // A message or a resource being built, big-endian like DataOutputStream.
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Buf s(int... values) {
            for (int v : values) {
                b(v >> 8, v);
            }
            return this;
        }

        Buf i(int... values) {
            for (int v : values) {
                s(v >> 16, v);
            }
            return this;
        }

        Buf u(String... texts) {
            try {
                for (String t : texts) {
                    new DataOutputStream(this).writeUTF(t);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Buf raw(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }

        // u16 count + shorts (IoUtil.readShortArrayPrefixed).
        Buf shorts(int... values) {
            return s(values.length).s(values);
        }

        // u16 count + UTFs (IoUtil.readUtfArrayPrefixed).
        Buf utfs(String... texts) {
            return s(texts.length).u(texts);
        }
    }

    // An image of plain rectangles: frames side by side in one row, each filled with its colour.
    static final class Strip {
        final List<int[]> frames = new ArrayList<int[]>();
        final List<int[]> fills = new ArrayList<int[]>();
        int width, height = 1;

        // A w x h frame drawn at ox, oy from its point.
        Strip add(int w, int h, int ox, int oy, int rgb) {
            frames.add(new int[] { width, 0, w, h, ox, oy });
            width += w + 1;
            height = Math.max(height, h);
            return fill(0, 0, w, h, 0xff000000 | rgb);
        }

        // A centred frame with only a border t pixels wide.
        Strip outline(int w, int h, int t, int rgb) {
            return add(w, h, -w / 2, -h / 2, rgb).fill(t, t, w - 2 * t, h - 2 * t, 0);
        }

        // Fills a rectangle of the last frame with an ARGB colour.
        Strip fill(int x, int y, int w, int h, int argb) {
            int[] f = frames.get(frames.size() - 1);
            fills.add(new int[] { f[0] + x, f[1] + y, w, h, argb });
            return this;
        }

        byte[] png() throws IOException {
            BufferedImage image = new BufferedImage(Math.max(1, width), height, BufferedImage.TYPE_INT_ARGB);
            for (int[] f : fills) {
                for (int y = f[1]; y < f[1] + f[3]; y++) {
                    for (int x = f[0]; x < f[0] + f[2]; x++) {
                        image.setRGB(x, y, f[4]);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }

    // The image of a key; an unknown key gives a 1x1 blank one.
    static Strip strip(int key) {
        Strip s = new Strip();
        if (key == TOWN.key) {
            // Tiles 0-3 grass, road, water, wall; 4 flower, 5 bush; 6 reach marker.
            s.add(16, 16, 0, 0, 0x4c9a3a).add(16, 16, 0, 0, 0xc8a86e).add(16, 16, 0, 0, 0x2f63c4);
            s.add(16, 16, 0, 0, 0x6e6e6e).fill(0, 7, 16, 1, 0xff505050);
            s.add(6, 6, -3, -3, 0xf0d848).add(12, 10, -6, -6, 0x23661e).add(4, 4, -2, -2, 0xffffff);
        } else if (key == ARENA.key) {
            // Tiles 0-1 sand, stone; 2 grid cell outline; 3-5 reach markers (own cell, near, far).
            s.add(16, 16, 0, 0, 0xd2b97e).add(16, 16, 0, 0, 0x8c8172).outline(28, 28, 1, 0x8a7048);
            s.add(8, 8, -4, -4, 0x40a0ff).add(8, 8, -4, -4, 0x40e060).add(6, 6, -3, -3, 0xf0c040);
        } else if (key == IMG_BODY) {
            // Cursors: 0 open, 1 blocked, 2 wall, 3 on a sprite, 4-6 grid cell (plain, allowed,
            // not allowed), 7 map edge.
            s.outline(16, 16, 2, 0xffffff).outline(16, 16, 2, 0xff3030).outline(16, 16, 2, 0x909090);
            s.outline(16, 16, 2, 0xffe040).outline(28, 28, 2, 0xffffff).outline(28, 28, 2, 0x40ff40);
            s.outline(28, 28, 2, 0xff3030).outline(16, 16, 2, 0x40e0ff);
        } else if (key == IMG_ARROWS) {
            // Path steps from the cell centre: left, right, up, down; 4 the end.
            s.add(8, 2, -8, -1, 0xfff080).add(8, 2, 0, -1, 0xfff080).add(2, 8, -1, -8, 0xfff080);
            s.add(2, 8, -1, 0, 0xfff080).add(6, 6, -3, -3, 0xff4040);
        } else if (key == IMG_HUD) {
            // Dark bars: 0 from the top left corner down, 1 from the bottom left corner up.
            s.add(240, BAR, 0, 0, 0x141a2a).fill(0, BAR - 1, 240, 1, 0xff3a4a6a);
            s.add(240, BAR, 0, -BAR, 0x141a2a).fill(0, 0, 240, 1, 0xff3a4a6a);
        } else if (key >= SPRITE && key < SPRITE + KIND_RGB.length) {
            // Frames 0 idle, 1-4 facing left/right/up/down, 5-8 the walking step of each (with
            // an eye on the side it faces), 9-11 a sparkle, 12 a marker above the name.
            int rgb = KIND_RGB[key - SPRITE];
            for (int f = 0; f < 9; f++) {
                int h = f < 5 ? 12 : 11, d = (f + 3) % 4;
                s.add(12, h, -6, 2 - h, f < 5 ? rgb : rgb | 0x303030);
                if (f > 0) {
                    s.fill(d == 0 ? 0 : d == 1 ? 8 : 4, d == 2 ? 0 : d == 3 ? h - 4 : 4, 4, 4, 0xff202020);
                }
            }
            s.add(4, 4, -2, -2, 0xfff8b0).add(8, 8, -4, -4, 0xfff8b0).outline(12, 12, 2, 0xfff8b0);
            s.add(6, 6, -3, -26, 0xff3050);
        }
        return s;
    }

    // A po type: PoTypeReader's header (frames from the image), then PoType's flag byte and tables.
    static final class Po {
        int image = -1, font = -1;
        int[][] anims = {};
        int[] children = {};
        int[] shortData;
        byte[][] byteData;
        int[][] shortTable, intTable;
        String[][] strings;

        byte[] bytes() {
            Buf b = new Buf().s(image, font);
            List<int[]> frames = image == -1 ? new ArrayList<int[]>() : strip(image).frames;
            b.s(frames.size());
            for (int[] f : frames) {
                b.s(f);
            }
            b.s(anims.length);
            for (int[] steps : anims) {
                b.shorts(steps);
            }
            b.shorts(children).b((shortData != null ? 1 : 0) | (byteData != null ? 2 : 0) | (shortTable != null ? 4 : 0)
                    | (intTable != null ? 8 : 0) | (strings != null ? 0x10 : 0));
            if (shortData != null) {
                b.shorts(shortData);
            }
            if (byteData != null) {
                b.b(byteData.length);
                for (byte[] row : byteData) {
                    b.s(row.length).raw(row);
                }
            }
            if (shortTable != null) {
                b.b(shortTable.length);
                for (int[] row : shortTable) {
                    b.shorts(row);
                }
            }
            if (intTable != null) {
                b.b(intTable.length);
                for (int[] row : intTable) {
                    b.s(row.length).i(row);
                }
            }
            if (strings != null) {
                b.b(strings.length);
                for (String[] row : strings) {
                    b.utfs(row);
                }
            }
            return b.toByteArray();
        }
    }

    // The po type of a key: the cursors, the path arrows, a sprite kind, or a map's sheet, tile
    // types or HUD; an unknown key gives an empty one.
    static Po po(int key) {
        Po p = new Po();
        if (key == PO_BODY || key == PO_ARROWS) {
            p.image = key == PO_BODY ? IMG_BODY : IMG_ARROWS;
            p.shortData = key == PO_BODY ? new int[] { 0, 1, 2, 3, 4, 5, 6, 7 } : new int[] { 0, 1, 2, 3, 4, -1 };
        } else if (key >= SPRITE && key < SPRITE + KIND_RGB.length) {
            p.image = key;
            // Walking left/right/up/down, then the sparkle.
            p.anims = new int[][] { { 1, 5 }, { 2, 6 }, { 3, 7 }, { 4, 8 }, { 9, 10, 11 } };
            // Poses 0 idle, 1-4 standing, 5-8 walking; 9 the sparkle (ADD_BAR), 10 the marker (HUD).
            p.shortData = new int[] { 0, 1, 2, 3, 4, 0x6000, 0x6001, 0x6002, 0x6003, 0x6004, 12 };
        }
        for (World w : WORLDS) {
            if (key == w.key) {
                sheet(w, p);
            } else if (key == w.key + 1) {
                // Tile id -> tile type: the same numbers.
                p.byteData = new byte[][] { new byte[w.tiles.length()] };
                for (int i = 0; i < w.tiles.length(); i++) {
                    p.byteData[0][i] = (byte) i;
                }
            } else if (key == w.key + 2) {
                ui(w, p);
            }
        }
        return p;
    }

    // TileLayer: cells, passability, sizes and cursor frames, grid corners, decorations, names.
    static void sheet(World w, Po p) {
        p.image = w.key;
        int n = w.grid * w.grid;
        // frameIds: sheet frames of the reach markers.
        p.shortData = w.grid > 0 ? new int[] { 3, 4, 5 } : new int[] { 6 };
        // BitmapHeader: format, cols, rows, 1 layer, 1 frame, tile count, 8 bits a cell, cells.
        Buf cells = new Buf().b(1).s(w.cols, w.rowCount).b(1, 1, w.tiles.length(), 8);
        for (String row : w.rows) {
            for (int c = 0; c < w.cols; c++) {
                cells.b(w.tiles.indexOf(row.charAt(c)));
            }
        }
        p.byteData = new byte[][] { cells.toByteArray(), w.passability() };
        int[] cornerX = new int[n], cornerY = new int[n];
        for (int i = 0; i < n; i++) {
            cornerX[i] = w.px(i % w.grid);
            cornerY[i] = w.px(i / w.grid);
        }
        // Decorations sorted by 65536 - x + (y << 16), as TileLayer interleaves them with sprites:
        // by row, then right to left.
        int[][] decor = w.decor.clone(), table = new int[3][decor.length];
        Arrays.sort(decor, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                return a[2] != b[2] ? a[2] - b[2] : b[1] - a[1];
            }
        });
        for (int i = 0; i < decor.length; i++) {
            table[0][i] = decor[i][0];
            table[1][i] = w.px(decor[i][1]);
            table[2][i] = w.px(decor[i][2]);
        }
        // Sizes, then the cursor frames (body shortData indices): 1 blocked, 7 edge (no tile type
        // uses it, so the map edge cases never apply), 2 wall, 7 for the open sides (none); the
        // grid frame is sheet frame 2 on the arena.
        int[] sizes = { CELL_PX, CELL_PX, w.grid, w.grid, 1, 7, 2, 7, 7, 7, 7, 0, w.grid > 0 ? 2 : -1 };
        // Cursor per tile type: open ground white, water and walls grey; the grid cursor on the arena.
        int[] typeFrames = w.grid > 0 ? new int[] { 4, 4 } : new int[] { 0, 0, 2, 2 };
        p.shortTable = new int[][] { sizes, typeFrames, cornerX, cornerY, table[0], table[1], table[2] };
        p.strings = new String[][] { { w.name, w.about } };
    }

    // A reference of the HUD rows: frame, screen slot, kind.
    static int ref(int kind, int slot, int frame) {
        return kind << 24 | slot << 16 | frame & 0xffff;
    }

    // A label frame, clip reset (bit 28) as it may lie outside the view.
    static int label(int slot, int id, int alignX, int alignY) {
        return 1 << 28 | ref(0, slot, 0x2000 | id | alignX << 8 | alignY << 10);
    }

    // The HUD po type: rows 2n (under the sprites) and 2n+1 (over them) for animation frame n.
    // Under: the cursor. Over: the bars and the labels; frames 2 and 3 (typing) show the input
    // labels in place of the soft keys'; frames 1 and 3 (pet out) first the marker over the player
    // (kind 7: the focus sprite's shortData[10]).
    static void ui(World w, Po p) {
        p.image = IMG_HUD;
        p.font = F_LABEL;
        int[] under = { w.grid > 0 ? ref(2, 6, 0xffff) : ref(1, 3, 0xffff) };
        int[] hud = { ref(7, 16, 10), 1 << 28 | ref(0, 7, 0), 1 << 28 | ref(0, 13, 1), label(7, L_TOP, 0, 0),
            label(9, L_TOP_SUB, 2, 0), label(14, L_BOTTOM, 1, 2), label(12, L_BOTTOM_SUB, 2, 1), label(13, L_LEFT, 0, 2),
            label(15, L_RIGHT, 2, 2) };
        int[] typing = hud.clone();
        typing[7] = label(13, L_MODE, 0, 2);
        typing[8] = label(15, L_SEND, 2, 2);
        typing = Arrays.copyOf(typing, hud.length + 2);
        typing[hud.length] = label(5, L_INPUT, 0, 0);
        typing[hud.length + 1] = label(8, L_COMPOSE, 1, 0);
        p.intTable = new int[][] { under, Arrays.copyOfRange(hud, 1, hud.length), under, hud,
            under, Arrays.copyOfRange(typing, 1, typing.length), under, typing };
    }

    // An 8-bit mono WAV: a short tone fading out.
    static byte[] wav(int hz, int ms) {
        int rate = 8000, n = rate * ms / 1000;
        Buf b = new Buf().b('R', 'I', 'F', 'F').i(Integer.reverseBytes(36 + n)).b('W', 'A', 'V', 'E', 'f', 'm', 't', ' ');
        b.i(Integer.reverseBytes(16)).b(1, 0, 1, 0).i(Integer.reverseBytes(rate), Integer.reverseBytes(rate)).b(1, 0, 8, 0);
        b.b('d', 'a', 't', 'a').i(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            b.b(128 + (int) (60.0 * (n - i) / n * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.toByteArray();
    }

    // One game connection: its account and its player's world.
    static final class Conn implements Runnable {
        final Socket socket;
        DataOutputStream out;
        String nick;
        World world;
        // Player's cell (grid cell on the arena), the pet's cell, the cursor cell of the last CELL.
        int pc, pr, petC, petR, cellC, cellR;
        boolean petOut, typing;
        // The open handle (0 none), its options; the sprite it is about: its cell and texts.
        int handle, targetC, targetR;
        String[] options, target;
        // The text of the "Note..." form, from its ITEM_TEXT until the command that follows it.
        String note;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket closing = socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                for (boolean open = true; open; out.flush()) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    open = dispatch(type, new DataInputStream(new ByteArrayInputStream(payload)));
                }
            } catch (EOFException ended) {
            } catch (IOException e) {
                System.out.println("connection: " + e);
            } finally {
                if (nick != null) {
                    synchronized (ACCOUNTS) {
                        online--;
                    }
                    System.out.println(nick + " left");
                }
            }
        }

        // Runs one message; false ends the connection.
        boolean dispatch(int type, DataInputStream in) throws IOException {
            if (type == REQUEST) {
                resource(in.readByte(), in.readShort(), in.readInt());
            } else if (type == LOGIN) {
                return login(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
            } else if (nick == null) {
                return error("Log in first");
            } else if (type == ENTER) {
                enter(TOWN, true);
            } else if (type == CELL) {
                cellC = in.readShort();
                cellR = in.readShort();
            } else if (world != null && type == ACTION) {
                return action(in.readShort());
            } else if (world != null && type == SELECT) {
                select(in.readShort());
            } else if (world != null && type == TEXT) {
                text(in.readUTF());
            } else if (world != null && type == ITEM_TEXT && in.readShort() == NOTE_ITEM) {
                note = in.readUTF();
            }
            return true;
        }

        boolean error(String text) throws IOException {
            send(ERROR, new Buf().u(text));
            return false;
        }

        boolean login(String name, String password, String address, String secondName) throws IOException {
            if (address.length() == 0) {
                return error("Log in first");
            }
            String refused = null;
            int count;
            synchronized (ACCOUNTS) {
                String[] account = ACCOUNTS.get(address);
                if (account == null && secondName.length() > 0) {
                    // Registering: the nickname is the address up to its '@'.
                    int at = address.indexOf('@');
                    account = new String[] { password, at > 0 ? address.substring(0, at) : address };
                    ACCOUNTS.put(address, account);
                } else if (account == null) {
                    refused = "No account for " + address;
                } else if (!account[0].equals(password)) {
                    refused = "Wrong password";
                }
                if (refused == null) {
                    if (name.length() > 0) {
                        account[1] = name;
                    }
                    online += nick == null ? 1 : 0;
                    nick = account[1];
                }
                count = ACCOUNTS.size();
            }
            System.out.println("login " + address + (refused == null ? " as " + nick : " refused: " + refused));
            if (refused != null) {
                return error(refused);
            }
            send(LOGIN_REPLY, new Buf().u(nick).i(count));
            return true;
        }

        void send(int type, Buf payload) throws IOException {
            out.writeByte(type);
            out.writeInt(payload.size());
            payload.writeTo(out);
        }

        void ints(int type, int... values) throws IOException {
            send(type, new Buf().i(values));
        }

        void resource(int type, int key, int param) throws IOException {
            Buf b = new Buf().b(type).s(key).i(param);
            if (type == 1) {
                b.raw(strip(key).png());
            } else if (type == 2) {
                b.raw(po(key).bytes());
            } else if (type == 3) {
                int[] font = FONTS[key >= 0 && key < FONTS.length ? key : F_LABEL];
                b.b(font[0]).i(font[1]);
            }
            send(RESOURCE, b);
        }

        // Map pixel of a cell (either axis).
        int px(int c) {
            return world.px(c);
        }

        // Id of the sprite other than the player on a cell (the pet included), else 0.
        int spriteAt(int c, int r) {
            int i = world.npcAt(c, r);
            return petOut && c == petC && r == petR ? PET : i > 0 ? world.sprites[i][0] : 0;
        }

        String[] texts(int id) {
            for (int i = 0; i < world.sprites.length; i++) {
                if (world.sprites[i][0] == id) {
                    return world.texts[i];
                }
            }
            return PET_TEXTS;
        }

        // Loads a map: the sequence of entering the game, with SOFT_KEYS the first time.
        void enter(World w, boolean keys) throws IOException {
            boolean petWasOut = petOut;
            world = w;
            // The client puts the cursor on the player.
            cellC = pc = w.sprites[0][2];
            cellR = pr = w.sprites[0][3];
            petOut = typing = false;
            handle = 0;
            if (keys) {
                // Soft key actions, keyLabels, the "Send" title, the multi-tap modes.
                send(SOFT_KEYS, new Buf().shorts(MENU, BACK, ACT, MIDDLE, -1).s(4).b(L_MODE, L_COMPOSE, L_SEND, L_INIT).u("Send").s(2)
                        .u("abc").shorts('2', '3', '4', '5', '6', '7', '8', '9', '0', '1')
                        .utfs("abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz", " ", ".,!?")
                        .u("123").shorts('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
                        .utfs("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
            }
            labels();
            ints(SET_VIEW, 0, BAR, SCREEN_W, SCREEN_H - 2 * BAR);
            ints(SET_CLAMP_BOUNDS, 0, 0, w.cols * CELL_PX, w.rowCount * CELL_PX);
            send(SET_FULL_REDRAW, new Buf().b(1));
            send(LOAD, new Buf().b(1).i(1000).b(L_TOP, L_TOP_SUB, L_BOTTOM, L_BOTTOM_SUB).raw(root().bytes()));
            ints(SET_VIEW_MODE, 1);
            if (petWasOut) {
                hud();
            }
            if (w.grid > 0) {
                state(6, 5, "Fire: move here", ARENA_TABLE, gridMask(), null);
            } else {
                state(-1, -1, "", TOWN_TABLE, new byte[0], null);
            }
            sound(880, 150);
            send(SET_TOP_LABEL, new Buf().u(w.grid > 0 ? nick + " enters the arena" : "Welcome, " + nick + "!"));
        }

        // The label table: the top and bottom texts (the map's until the client sets them), the
        // soft key labels, empty input labels.
        void labels() throws IOException {
            send(LABELS, new Buf().s(L_INPUT).utfs(world.name, "", world.about, "", "Menu", "", "Leave", "", "", "", ""));
        }

        // The HUD rows: typing shows the input labels instead of the soft keys', the pet its marker.
        void hud() throws IOException {
            ints(SET_ANIM_FRAME, (typing ? 2 : 0) + (petOut ? 1 : 0));
        }

        // The root po type of LOAD: the children, then the sprite tables.
        Po root() {
            World w = world;
            int n = w.sprites.length;
            List<Integer> children = new ArrayList<Integer>(Arrays.asList(w.key, w.key + 1, PO_BODY, PO_ARROWS, w.key + 2));
            byte[][] bytes = new byte[9][];
            bytes[0] = new byte[] { 0, 1, 2, 3, 4 };
            for (int i = 1; i < bytes.length; i++) {
                bytes[i] = new byte[(i == 5 || i == 6) && w.grid == 0 ? 0 : n];
            }
            int[] xs = new int[n], ys = new int[n], ids = new int[n];
            String[][] texts = new String[3][n];
            // The client keeps the sprites in the order they come, which must be its drawing
            // order: by row, then by descending column (SpriteNode.updateSortKey).
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            Arrays.sort(order, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return key(a) - key(b);
                }

                int key(int i) {
                    return (i == 0 ? pr : world.sprites[i][3]) * 1000 - (i == 0 ? pc : world.sprites[i][2]);
                }
            });
            int camera = 0;
            for (int at = 0; at < n; at++) {
                int i = order[at];
                camera = i == 0 ? at : camera;
                int[] s = w.sprites[i];
                if (!children.contains(SPRITE + s[1])) {
                    children.add(SPRITE + s[1]);
                }
                int c = i == 0 ? pc : s[2], r = i == 0 ? pr : s[3];
                bytes[1][at] = (byte) children.indexOf(SPRITE + s[1]);
                bytes[2][at] = (byte) s[4];
                // Standing, facing down; the cursor on a sprite is body frame 3.
                bytes[3][at] = 4;
                bytes[7][at] = bytes[8][at] = 3;
                if (w.grid > 0) {
                    bytes[5][at] = (byte) c;
                    bytes[6][at] = (byte) r;
                }
                xs[at] = px(c);
                ys[at] = px(r);
                ids[at] = s[0];
                for (int j = 0; j < 3; j++) {
                    texts[j][at] = i == 0 && j == 0 ? nick : w.texts[i][j];
                }
            }
            Po p = new Po();
            p.children = new int[children.size()];
            for (int i = 0; i < p.children.length; i++) {
                p.children[i] = children.get(i);
            }
            p.byteData = bytes;
            // Count, camera sprite (the player), edge hover, names centred over the sprites.
            p.shortTable = new int[][] { { n, camera, 1, 1, 1, F_NAME }, xs, ys };
            p.intTable = new int[][] { ids };
            p.strings = texts;
            return p;
        }

        // READ_STATE: focus the player, no new texts, the grid cursor frames (-2 keeps), the
        // bottom hint (null keeps), the block table and mask (null keeps), then sprite changes.
        void state(int off, int on, String hint, byte[] table, byte[] mask, Buf sprite) throws IOException {
            Buf b = new Buf().i(PLAYER).b(0, 0, off, hint == null ? 0 : 1).u(hint == null ? new String[0] : new String[] { hint });
            b.b(0, on, table == null ? -1 : table.length);
            if (table != null && table.length > 0) {
                b.raw(table).s(mask.length).raw(mask);
            }
            send(READ_STATE, sprite == null ? b.s(0) : b.s(1).raw(sprite.toByteArray()));
        }

        // The player's new place (field 0x40), and its standing pose (0x1) when pose >= 0.
        // On the arena the block table comes again, so the client redraws the markers around it.
        void placePlayer(int pose) throws IOException {
            Buf s = new Buf().i(PLAYER).s(pose >= 0 ? 0x41 : 0x40).b(pose >= 0 ? new int[] { pose } : new int[0]);
            boolean grid = world.grid > 0;
            state(-2, -2, null, grid ? ARENA_TABLE : null, grid ? gridMask() : null, s.s(px(pc), px(pr)));
        }

        // Every grid cell allowed.
        byte[] gridMask() {
            int cells = world.grid * world.grid;
            byte[] mask = new byte[(cells + 7) / 8];
            for (int i = 0; i < cells; i++) {
                mask[i >> 3] |= 1 << (i & 7);
            }
            return mask;
        }

        void sound(int hz, int ms) throws IOException {
            send(SOUND, new Buf().b(1).i(hz * 1000 + ms).u("audio/x-wav").raw(wav(hz, ms)));
        }

        // A text rising from a map pixel: centred, its bottom at the point (TweenEffect style).
        void tween(int font, String text, int x, int y, int ms) throws IOException {
            send(ADD_TWEEN, new Buf().i(font, 1 | 2 << 2).u(text).i(x, y, x, y - 24, ms));
        }

        // Typed text rises over the player.
        void say(String text) throws IOException {
            if (text.trim().length() > 0) {
                tween(F_TWEEN, text.trim(), px(pc), px(pr) - 12, 2000);
            }
        }

        void endTyping() throws IOException {
            typing = false;
            ints(CLEAR_INPUT);
            ints(HIDE_INPUT);
            hud();
        }

        void openHandle(int id, int flags, String title, String... choices) throws IOException {
            Po p = new Po();
            p.strings = new String[][] { choices };
            send(SET_HANDLE, new Buf().s(id).b(flags).u(title).raw(p.bytes()));
            handle = id;
            options = choices;
            typing = false;
        }

        // Back to the map from a handle.
        void close() throws IOException {
            ints(RESTORE_VIEW, 1);
            handle = 0;
        }

        boolean action(int id) throws IOException {
            if (id == BACK && typing) {
                endTyping();
            } else if ((id == BACK || id == MENU || id == MIDDLE) && handle != 0) {
                close();
            } else if (id == BACK) {
                // Leaving: the client goes back to its menu when the connection ends.
                return false;
            } else if ((id == MENU || id == MIDDLE) && world.grid > 0) {
                openHandle(H_ACTIONS, 1, "Actions", "Step right", "Center view", "Follow me", "Town", "Close");
            } else if (id == MENU || id == MIDDLE) {
                openHandle(H_ACTIONS, 1, "Actions", "Say...", "Quick chat", "Note...", petOut ? "Send pet away" : "Call pet",
                        "Look around", "Sparkle", "Arena", "Close");
            } else if (id == ACT && handle == 0) {
                act(cellC, cellR);
            }
            return true;
        }

        // Fire on a cell: a sprite there opens its handle, a reachable cell is walked to.
        void act(int c, int r) throws IOException {
            int id = spriteAt(c, r);
            int[] dirs = id != 0 || (c == pc && r == pr) ? null : path(c, r);
            if (id != 0) {
                target = texts(id);
                targetC = c;
                targetR = r;
                openHandle(H_PERSON, 1, target[0], "Talk", "Trade", "Close");
            } else if (c == pc && r == pr) {
                tween(F_WARN, "You are here", px(c), px(r) - 12, 1000);
            } else if (dirs == null) {
                tween(F_WARN, "Can't go there", px(c), px(r), 1000);
            } else if (world.grid > 0) {
                ints(SET_SPRITE_TARGET, PLAYER, c, r, 1, 400);
                sound(660, 60);
                ints(WAIT_SPRITE, PLAYER);
                pc = c;
                pr = r;
                placePlayer(-1);
            } else {
                // The client steps the path itself, STEP_MS a cell, once the sprite moves.
                Buf s = new Buf().i(PLAYER).s(0x100).b(8 + dirs.length, dirs.length, pc, pr, c - pc, r - pr, 0, pc, pr);
                state(-2, -2, null, null, null, s.b(dirs));
                ints(MOVE_SPRITE_TO, PLAYER, px(pc), px(pr), 1, STEP_MS);
                sound(660, 60);
                ints(WAIT_SPRITE, PLAYER);
                pc = c;
                pr = r;
                placePlayer(1 + dirs[dirs.length - 1]);
                send(SET_BOTTOM_LABEL, new Buf().u(dirs.length + (dirs.length == 1 ? " step" : " steps")));
            }
        }

        /**
         * Directions of a shortest path from the player's cell to c, r (BFS over the passability:
         * 4 directions on the town, 8 in the grid), or null when the cell is out of reach: past the
         * cells the client marks as reachable (town) or that show a marker (arena).
         */
        int[] path(int c, int r) {
            int width = world.width, n = width * world.height;
            if (!world.walkable(c, r)) {
                return null;
            }
            byte[] pass = world.passability();
            int[] from = new int[n], via = new int[n], dist = new int[n], queue = new int[n];
            Arrays.fill(from, -1);
            int start = pc + pr * width, goal = c + r * width, head = 0, tail = 0;
            from[start] = start;
            queue[tail++] = start;
            while (head < tail && from[goal] == -1) {
                int cell = queue[head++];
                for (int d = 0; d < 8; d++) {
                    int next = cell + DX[d] + DY[d] * width;
                    if ((pass[cell] >> d & 1) != 0 && from[next] == -1) {
                        from[next] = cell;
                        via[next] = d;
                        dist[next] = dist[cell] + 1;
                        queue[tail++] = next;
                    }
                }
            }
            if (from[goal] == -1 || dist[goal] > (world.grid > 0 ? ARENA_TABLE.length - 1 : TOWN_TABLE.length + 1)) {
                return null;
            }
            int[] dirs = new int[dist[goal]];
            for (int cell = goal, i = dirs.length - 1; cell != start; cell = from[cell], i--) {
                dirs[i] = via[cell];
            }
            return dirs;
        }

        void select(int index) throws IOException {
            if (note != null) {
                // The form's commands: 7 back, 8 keep.
                if (index == 8) {
                    tween(F_TWEEN, "Noted: " + note, px(pc), px(pr) - 12, 2000);
                }
                note = null;
                return;
            }
            if (handle == 0 || index < 0 || index >= options.length) {
                return;
            }
            String choice = options[index];
            if (handle == H_CHAT && choice.equals("Send")) {
                ints(SUBMIT_INPUT);
            } else if (handle == H_CHAT) {
                // The client appends the option it shows as selected; a space follows.
                ints(APPEND_SELECTED_TEXT);
                send(APPEND_TEXT, new Buf().u(" "));
            } else if (handle == H_TRADE) {
                close();
                send(SET_BOTTOM_LABEL, new Buf().u(choice.equals("Nothing") ? "Maybe later" : "You bought: " + choice.split(" ")[0]));
            } else if (handle == H_PERSON && choice.equals("Trade")) {
                openHandle(H_TRADE, 2, target[0] + "'s goods", ITEMS);
            } else if (handle == H_PERSON) {
                close();
                if (choice.equals("Talk")) {
                    tween(F_TWEEN, String.format(target[3], nick), px(targetC), px(targetR) - 12, 2000);
                }
            } else {
                menu(choice);
            }
        }

        // A choice of the "Actions" handle. The view comes back first: a view change drops the
        // tweens and bars, and camera moves only run on the map.
        void menu(String choice) throws IOException {
            if (choice.equals("Quick chat")) {
                openHandle(H_CHAT, 4 | 2, "Quick chat", "Hello", "Well played", "Send");
                return;
            }
            if (choice.equals("Arena") || choice.equals("Town")) {
                enter(choice.equals("Arena") ? ARENA : TOWN, false);
                return;
            }
            close();
            int x = px(pc), y = px(pr);
            if (choice.equals("Say...")) {
                ints(SHOW_INPUT);
                typing = true;
                hud();
            } else if (choice.equals("Note...")) {
                send(FORM, new Buf().s(NOTE_ITEM).u("Note", "", "Write a note").s(7, 8).u("Back", "Keep"));
            } else if (choice.equals("Call pet")) {
                callPet();
            } else if (choice.equals("Send pet away")) {
                ints(REMOVE_SPRITES, 1, PET);
                petOut = false;
                hud();
            } else if (choice.equals("Look around")) {
                ints(MOVE_RELATIVE, 48, 0, 1, 400);
                ints(JUMP_TO_RELATIVE_CELL, -3, 0, 1, 400);
                ints(MOVE_TO_PIXEL, x, y, 1, 300);
                ints(JUMP_TO_CELL, pc, pr, 1, 300);
                ints(SELECT_SPRITE, PLAYER, 1, 300);
            } else if (choice.equals("Sparkle")) {
                ints(ADD_BAR, PLAYER, 9, x, y - 6, x, y - 26, 800);
            } else if (choice.equals("Step right") && !world.walkable(pc + 1, pr)) {
                tween(F_WARN, "Can't go there", x, y - 12, 1000);
            } else if (choice.equals("Step right")) {
                ints(OFFSET_SPRITE_TARGET, PLAYER, 1, 0, 1, 300);
                ints(WAIT_SPRITE, PLAYER);
                pc++;
                placePlayer(-1);
            } else if (choice.equals("Center view")) {
                ints(MOVE_TO_GRID, world.grid / 2, world.grid / 2, 1, 300);
                ints(MOVE_GRID_RELATIVE, 1, 0, 1, 300);
            } else if (choice.equals("Follow me")) {
                ints(SELECT_SPRITE, PLAYER, 2, 300);
            }
        }

        // The pet appears on a free cell next to the player, with a sparkle and the HUD marker.
        void callPet() throws IOException {
            for (int d = 0; d < 4; d++) {
                int c = pc + DX[d], r = pr + DY[d];
                if (world.walkable(c, r)) {
                    petC = c;
                    petR = r;
                    petOut = true;
                    // id, flags, pose, hover frame, anim frame, layer, x, y, texts, po type, param.
                    send(ADD_SPRITE, new Buf().i(PET, 2 | 4 | 32, 0, 3, -1, 0, px(c), px(r)).u(PET_TEXTS[0], PET_TEXTS[1], PET_TEXTS[2])
                            .i(SPRITE + K_PET, 0));
                    ints(ADD_BAR, PET, 9, px(c), px(r) - 4, px(c), px(r) - 20, 600);
                    hud();
                    return;
                }
            }
            tween(F_WARN, "No room for " + PET_TEXTS[0], px(pc), px(pr) - 12, 1000);
        }

        void text(String text) throws IOException {
            if (handle == H_CHAT) {
                close();
                say(text);
            } else if (handle == 0) {
                say(text);
                endTyping();
            }
        }
    }
}
