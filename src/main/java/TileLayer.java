import javax.microedition.lcdui.Graphics;

/**
 * The cells of a map, read from its sheet po type: byteData[TILES] the tile ids (BitmapHeader
 * layout: bytes 1-2 columns, 3-4 rows, 8 bits per cell, cells from byte 9), byteData[PASSABILITY]
 * one byte of open directions (DirectionTables order) per cell, or per grid cell on a grid map;
 * shortData the frame ids; shortTable[SIZES] the sizes and cursor frames below; shortTable
 * [TYPE_FRAMES] the cursor frame of each tile type; the grid corners and the decorations; and
 * stringTable[0] the map's name and description. Tile id t is drawn as frame t of the sheet.
 */
public final class TileLayer {
    static final int TILES = 0;
    static final int PASSABILITY = 1;
    static final int SIZES = 0;
    static final int TYPE_FRAMES = 1;
    static final int CORNER_X = 2;
    static final int CORNER_Y = 3;
    static final int DECOR_FRAME = 4;
    static final int DECOR_X = 5;
    static final int DECOR_Y = 6;

    Engine owner;
    TileSet tileSet;
    PoTypeReader spriteSheet;
    String name;
    String description;
    boolean edgeHover;
    boolean hasGrid;
    int cellWidth;
    int cellHeight;
    int cols;
    int rows;
    int gridWidth;
    int gridHeight;
    // First cell held by the offscreen buffer.
    int scrollCol;
    int scrollRow;
    int[] columnRect;
    int[] columnClip;
    int[] columnTarget;
    int[] rowClip;
    int[] rowTarget;
    short[] cornerXs;
    short[] cornerYs;
    byte[] passability;
    byte[][] tiles;
    short[] typeFrames;
    short[] frameIds;
    int blockedFrame;
    int edgeFrame;
    int wallFrame;
    int leftFrame;
    int rightFrame;
    int topFrame;
    int bottomFrame;
    // Bits 1 left, 2 right, 4 top, 8 bottom: the map edges that lead on.
    int openSides;
    // Sheet frame drawn on every grid cell, or -1.
    int gridFrame;
    int decorCount;
    int[] decorKeys;
    short[] decorFrames;
    short[] decorXs;
    short[] decorYs;

    /**
     * Bit 0 of renderOptions gives the map an offscreen buffer two cells wider and higher than
     * the screen.
     */
    public TileLayer(Engine owner, TileSet tileSet, PoType sheet, byte renderOptions) {
        this.owner = owner;
        this.tileSet = tileSet;
        this.spriteSheet = sheet.header;
        short[] sizes = sheet.shortTable[SIZES];
        cellWidth = sizes[0];
        cellHeight = sizes[1];
        gridWidth = sizes[2];
        gridHeight = sizes[3];
        blockedFrame = sizes[4];
        edgeFrame = sizes[5];
        wallFrame = sizes[6];
        leftFrame = sizes[7];
        rightFrame = sizes[8];
        topFrame = sizes[9];
        bottomFrame = sizes[10];
        openSides = sizes[11];
        gridFrame = sizes[12];
        // Only a map with gridWidth > 0 has grid cells; getCornerX, getCornerY, findNearest and
        // drawGridFrames rely on the corner tables only then.
        hasGrid = gridWidth > 0;
        byte[] cells = sheet.byteData[TILES];
        cols = IoUtil.getUnsignedShort(cells, 1);
        rows = IoUtil.getUnsignedShort(cells, 3);
        tiles = new byte[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells are stored row by row: col 3, row 2 on a 20-column map is cell 43. The
                // byte cast is undone by & 0xff in drawCell, so ids 0-255 survive.
                tiles[row][col] = (byte) BitmapHeader.getPixelValue(cells, col + row * cols);
            }
        }
        passability = sheet.byteData[PASSABILITY];
        frameIds = sheet.shortData;
        typeFrames = sheet.shortTable[TYPE_FRAMES];
        cornerXs = sheet.shortTable[CORNER_X];
        cornerYs = sheet.shortTable[CORNER_Y];
        decorFrames = sheet.shortTable[DECOR_FRAME];
        decorXs = sheet.shortTable[DECOR_X];
        decorYs = sheet.shortTable[DECOR_Y];
        decorCount = decorFrames.length;
        decorKeys = new int[decorCount];
        for (int i = 0; i < decorCount; i++) {
            // The same order as SpriteNode.updateSortKey, so decorations and sprites interleave.
            decorKeys[i] = 65536 - decorXs[i] + (decorYs[i] << 16);
        }
        name = sheet.stringTable[0][0];
        description = sheet.stringTable[0][1];
        if ((renderOptions & 1) != 0) {
            // The buffer is sized in whole cells plus two spare ones per axis. A 176 x 208 screen
            // with 16-pixel cells gives (11 + 2) * 16 = 208 by (13 + 2) * 16 = 240.
            OffscreenBuffer.initBuffer((GraphicsUtil.screenWidth / cellWidth + 2) * cellWidth, (GraphicsUtil.screenHeight / cellHeight + 2) * cellHeight);
        }
    }

    public final int decorKey(int index) {
        return decorKeys[index];
    }

    public final int getPixelWidth() {
        return cols * cellWidth;
    }

    public final int getPixelHeight() {
        return rows * cellHeight;
    }

    public final int getCornerX(int col, int row) {
        // Row-major over the grid, not over the tile cells: the index is col + row * gridWidth.
        return cornerXs[col + row * gridWidth];
    }

    public final int getCornerY(int col, int row) {
        return cornerYs[col + row * gridWidth];
    }

    /**
     * The grid cell whose corner lies nearest to x, y, or -1 when none lies within a cell's
     * diagonal; on a tie the cells named by index, then by prevIndex, win.
     */
    public final int findNearest(int x, int y, int prevIndex, int index) {
        int total = gridWidth * gridHeight;
        int best = -1;
        // Starting one above the squared diagonal accepts a corner at squared distance up to w² +
        // h². With 16 x 16 cells that is 512.
        int bestDistance = cellWidth * cellWidth + cellHeight * cellHeight + 1;
        for (int i = -2; i < total; i++) {
            // Passes -2 and -1 test index and then prevIndex before the rest. Later cells must be
            // strictly nearer to replace them, so those two win ties. Out-of-range values, such as
            // -1, are skipped.
            int cell = i == -2 ? index : i == -1 ? prevIndex : i;
            if (cell >= 0 && cell < total) {
                int dx = cornerXs[cell] - x;
                int dy = cornerYs[cell] - y;
                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = cell;
                }
            }
        }
        return best;
    }

    /**
     * Draws the cells fromCol..toCol, fromRow..toRow (both inclusive) with the first at x, y.
     */
    public final void drawTiles(int fromCol, int fromRow, int toCol, int toRow, int x, int y) {
        for (int row = fromRow; row <= toRow; row++) {
            for (int col = fromCol; col <= toCol; col++) {
                // Both ends are inclusive here, unlike drawTilesWrapped.
                drawCell(col, row, x + (col - fromCol) * cellWidth, y + (row - fromRow) * cellHeight);
            }
        }
    }

    /**
     * Draws the cells fromCol up to toCol and fromRow up to toRow (exclusive) into the offscreen
     * buffer, the first at bufferX, bufferY, wrapping around the buffer's edges.
     */
    public final void drawTilesWrapped(int fromCol, int fromRow, int toCol, int toRow, int bufferX, int bufferY) {
        for (int row = fromRow; row < toRow; row++) {
            for (int col = fromCol; col < toCol; col++) {
                // floorMod keeps negative positions inside the buffer: with a width of 208, -16
                // becomes 192.
                drawCell(col, row, IoUtil.floorMod(bufferX + (col - fromCol) * cellWidth, OffscreenBuffer.width), IoUtil.floorMod(bufferY + (row - fromRow) * cellHeight, OffscreenBuffer.height));
            }
        }
    }

    // Cells off the map stay black.
    private void drawCell(int col, int row, int x, int y) {
        // Every cell is first filled black, so off-map cells are black and nothing drawn there
        // before shows through.
        GraphicsUtil.graphics.setColor(0);
        GraphicsUtil.fillClippedRect(x, y, cellWidth, cellHeight);
        if (col >= 0 && row >= 0 && col < cols && row < rows) {
            spriteSheet.draw(tiles[row][col] & 0xff, x, y);
        }
    }

    /**
     * Draws the grid cell frames with the map's top left corner at originX, originY.
     */
    public final void drawGridFrames(int originX, int originY) {
        if (hasGrid && gridFrame != -1) {
            for (int i = 0; i < gridWidth * gridHeight; i++) {
                spriteSheet.draw(gridFrame, originX + cornerXs[i], originY + cornerYs[i]);
            }
        }
    }

    /**
     * Fills the whole offscreen buffer from scrollCol, scrollRow with the scroll reset, then
     * draws into the screen again as before.
     */
    public final void redrawAll() {
        // The current target and clip are saved because drawing into the buffer replaces them.
        // They are restored at the end so the caller keeps drawing where it did.
        Graphics graphics = GraphicsUtil.graphics;
        int targetWidth = GraphicsUtil.targetWidth;
        int targetHeight = GraphicsUtil.targetHeight;
        int clipX = ClipArea.clipX;
        int clipY = ClipArea.clipY;
        int clipWidth = ClipArea.clipWidth;
        int clipHeight = ClipArea.clipHeight;
        // The scroll is reset first, so buffer position 0,0 holds cell scrollCol, scrollRow,
        // matching the 0, 0 passed to drawTilesWrapped.
        OffscreenBuffer.resetScroll();
        OffscreenBuffer.bindToBuffer();
        ClipArea.resetClip();
        // The whole buffer in cells: 208 / 16 = 13 columns from scrollCol.
        drawTilesWrapped(scrollCol, scrollRow, scrollCol + OffscreenBuffer.width / cellWidth, scrollRow + OffscreenBuffer.height / cellHeight, 0, 0);
        owner.mapView.drawTileFrames();
        // Corners are in map pixels, so they are shifted left and up by the scroll. For example,
        // scrollCol 8 with 16-pixel cells gives -128.
        drawGridFrames(-scrollCol * cellWidth, -scrollRow * cellHeight);
        // stale is cleared only after the buffer has been fully drawn.
        OffscreenBuffer.stale = false;
        GraphicsUtil.graphics = graphics;
        GraphicsUtil.targetWidth = targetWidth;
        GraphicsUtil.targetHeight = targetHeight;
        ClipArea.setClipRect(clipX, clipY, clipWidth, clipHeight);
    }
}
