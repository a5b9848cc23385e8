import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Tile map view. Keeps the cursor and camera, the sprite list, tweens and
 * animated effects, the reachability overlay and the text input line, and
 * draws either the map or the active handle screen.
 *
 * Screen anchors used by sprite references are kept in 17 slots:
 * 0 map origin, 1/2 target cell centre/pixel, 3/4 cursor cell centre/pixel,
 * 5 view origin, 6 hit grid cell, 7-15 screen corners and edge midpoints,
 * 16 focus sprite.
 */
public final class MapView {
    // Access states guarded by stateLock
    private static final int STATE_IDLE = 0;
    private static final int STATE_RENDER = 1;
    private static final int STATE_TICK = 2;
    private static final int STATE_EXCLUSIVE = 3;

    private Engine engine;
    private Controller controller;

    public static boolean useFrameMap = false;
    private static int[] frameMap = { 0, 2, 2, 3, 4, 6, 6, 7, 8, 10, 10, 12, 12, 14, 14, 15, 16, 18, 18, 19 };

    TileLayer tileLayer;

    boolean inputActive;
    MultiTapInput textInput = new MultiTapInput();

    private String bottomText;
    private String topText;
    private int altFrameOff = -1;
    private String hintBottom;
    private String hintTop;
    private int altFrameOn = -1;
    private int cellWidth;
    private int cellHeight;
    private int mapCols;
    private int mapRows;
    private int contentWidth;
    private int contentHeight;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    private boolean layoutReady;

    int moveState;

    private int moveDuration;
    private int stepCount;
    private long moveStartTime;
    private int cursorX;
    private int cursorY;
    int cursorCol;
    int cursorRow;
    private int originX;
    private int originY;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;

    int gridCol;
    int gridRow;
    private int hitIndex = -1;
    private int prevCellIndex;
    private int cellIndex;

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    private int[] slotX;
    private int[] slotY;

    private int camX;
    private int camY;

    private int camPixelX;
    private int camPixelY;
    private int camRight;
    private int camBottom;
    private int firstCol;
    private int firstRow;
    private int endCol;
    private int endRow;
    private boolean needsFullRedraw;

    private int speedScale = 1000;

    Handle oldHandle;
    Handle handle;
    private int viewMode;
    private int gridWidth;
    private int gridHeight;

    private int reachCol;
    private int reachRow;

    private byte[] reachable;
    private byte[] blockTable;
    private WalkMask walkMask;

    private NodeList spriteList;
    SpriteNode focusSprite;
    SpriteNode selectedSprite;
    SpriteNode hoverSprite;

    private Vector tweens;
    private Vector progressBars;

    private int topLabelId;
    private int topSubLabelId;
    private int bottomLabelId;
    private int bottomSubLabelId;

    private BitmapFont font;
    private int fontShiftX;
    private int fontShiftY;
    private int fontAlignX;
    private int fontAlignY;

    private int state;
    private final Object stateLock;

    private int animTick;
    private PoTypeReader poReader;
    private PoType bodyPo;
    private PoType tilePo;
    private PoType uiPo;

    private int animOffset;

    private static byte[] neighborOffsets;

    // Action queued for the next restoreView
    private final Object pendingLock;
    private int pendingActionId;

    public MapView(Engine eng) {
        spriteList = new NodeList();
        tweens = new Vector();
        progressBars = new Vector();
        bottomText = "";
        topText = "";
        hintBottom = "";
        hintTop = "";
        topLabelId = -1;
        topSubLabelId = -1;
        bottomLabelId = -1;
        bottomSubLabelId = -1;
        oldHandle = null;
        focusSprite = null;
        state = STATE_IDLE;
        animTick = -1;
        animOffset = 0;
        stateLock = new Object();
        pendingLock = new Object();
        pendingActionId = -1;
        slotX = new int[17];
        slotY = new int[17];
        hitIndex = -1;

        engine = eng;
        controller = engine.controller;
    }

    // ── Public API serialized through the state lock ──────────────────
    // Public mutators wait for an idle view, hold STATE_EXCLUSIVE for the
    // whole change and release it in their finally block.

    public final void setFullRedraw(boolean enabled) {
        begin();
        try {
            applyFullRedraw(enabled);
        } finally {
            releaseLock();
        }
    }

    public final void applyFullRedraw(boolean enabled) {
        needsFullRedraw = enabled;
        OffscreenBuffer.resetScroll();
    }

    public final void setView(int x, int y, int width, int height) {
        begin();
        try {
            viewX = x;
            viewY = y;
            viewWidth = width;
            viewHeight = height;
            slotX[5] = viewX;
            slotY[5] = viewY;
        } finally {
            releaseLock();
        }
    }

    // ── Camera clamping ──────────────────────────────────────────────
    // Returns the X camera offset for a cursor at targetWorldX. When the map
    // is wider than the view the camera follows the cursor, otherwise the map
    // is centred in the view.

    private int centerX(int targetWorldX) {
        if (contentWidth > viewWidth) {
            return -IoUtil.clamp(targetWorldX - viewWidth / 2, 0, contentWidth - viewWidth - 1);
        }
        return (viewWidth - contentWidth) / 2;
    }

    // Same as centerX for the vertical axis.
    private int centerY(int targetWorldY) {
        if (contentHeight > viewHeight) {
            return -IoUtil.clamp(targetWorldY - viewHeight / 2, 0, contentHeight - viewHeight - 1);
        }
        return (viewHeight - contentHeight) / 2;
    }

    // ── Clamp bounds control ─────────────────────────────────────────

    public final void setClampBounds(int cminX, int cminY, int cmaxX, int cmaxY) {
        begin();
        try {
            minX = cminX;
            minY = cminY;
            maxX = cmaxX;
            maxY = cmaxY;
        } finally {
            releaseLock();
        }
    }

    // ── Label management ─────────────────────────────────────────────

    private void refreshLabels() {
        setBottomLabel(bottomText);
        setTopLabel(topText);
    }

    public final void setTopLabel(String str) {
        String sub = null;
        int newline;
        if (str != null && (newline = str.indexOf(10)) != -1) {
            sub = str.substring(newline + 1);
            str = str.substring(0, newline);
        }
        engine.labels.setLabel(topLabelId, str);
        engine.labels.setLabel(topSubLabelId, sub);
    }

    public final void setBottomLabel(String str) {
        String sub = null;
        int newline;
        if (str != null && (newline = str.indexOf(10)) != -1) {
            sub = str.substring(newline + 1);
            str = str.substring(0, newline);
        }
        engine.labels.setLabel(bottomLabelId, str);
        engine.labels.setLabel(bottomSubLabelId, sub);
    }

    // ── Cursor hover ─────────────────────────────────────────────────
    // Finds the first visible sprite exactly under the cursor and shows its
    // texts. Border cells are skipped unless the layer allows edge hover.

    private void updateHover() {
        SpriteNode found = null;
        int col = cursorCol;
        int row = cursorRow;
        if (tileLayer.edgeHover || col > 0 && col < mapCols - 1 && row > 0 && row < mapRows - 1) {
            for (SpriteNode n = spriteList.head; n != null; n = n.next) {
                if ((n.flags & 1) == 0 && n.x == cursorX && n.y == cursorY) {
                    found = n;
                    setBottomLabel(n.caption);
                    setTopLabel(n.detail);
                    break;
                }
            }
        }
        if (hoverSprite != found) {
            hoverSprite = found;
            showHoverLabels();
        }
    }

    // ── Cursor / camera ──────────────────────────────────────────────

    private void moveCursor(int nx, int ny) {
        try {
            if (tileLayer == null) {
                return;
            }
            cursorX = IoUtil.clamp(nx, minX, maxX - 1);
            cursorY = IoUtil.clamp(ny, minY, maxY - 1);
            cursorCol = cursorX / cellWidth;
            cursorRow = cursorY / cellHeight;
            updateHover();
            if (tileLayer == null) {
                cursorX = 0;
                cursorY = 0;
                camX = 0;
                camY = 0;
                camPixelX = 0;
                camPixelY = 0;
                camRight = 0;
                camBottom = 0;
                firstCol = 0;
                firstRow = 0;
                endCol = 0;
                endRow = 0;
            } else {
                camX = centerX(cursorX);
                camY = centerY(cursorY);
                camPixelX = IoUtil.clamp(-camX, 0, contentWidth);
                camPixelY = IoUtil.clamp(-camY, 0, contentHeight);
                camRight = IoUtil.clamp(camPixelX + viewWidth, 0, contentWidth);
                camBottom = IoUtil.clamp(camPixelY + viewHeight, 0, contentHeight);
                firstCol = camPixelX / cellWidth;
                firstRow = camPixelY / cellHeight;
                endCol = (camRight + cellWidth - 1) / cellWidth;
                endRow = (camBottom + cellHeight - 1) / cellHeight;
            }
            slotX[0] = viewX - camPixelX;
            slotY[0] = viewY - camPixelY;
            slotX[4] = viewX + (cursorX - camPixelX);
            slotY[4] = viewY + (cursorY - camPixelY);
            slotX[3] = viewX + (cursorX - cursorX % cellWidth + cellWidth / 2 - camPixelX);
            slotY[3] = viewY + (cursorY - cursorY % cellHeight + cellHeight / 2 - camPixelY);
            slotX[2] = viewX + (targetX - camPixelX);
            slotY[2] = viewY + (targetY - camPixelY);
            slotX[1] = viewX + (targetX - targetX % cellWidth + cellWidth / 2 - camPixelX);
            slotY[1] = viewY + (targetY - targetY % cellHeight + cellHeight / 2 - camPixelY);
            if (focusSprite == null) {
                slotX[16] = -10000;
                slotY[16] = -10000;
            } else {
                slotX[16] = viewX + (focusSprite.x - camPixelX);
                slotY[16] = viewY + (focusSprite.y - camPixelY);
            }
            if (tileLayer.hasGrid) {
                int hit = tileLayer.findNearest(nx, ny, prevCellIndex, cellIndex);
                hitIndex = hit;
                if (hit != -1) {
                    gridCol = hit % tileLayer.gridWidth;
                    gridRow = hit / tileLayer.gridWidth;
                    slotX[6] = viewX + (tileLayer.cornerXs[hit] - camPixelX);
                    slotY[6] = viewY + (tileLayer.cornerYs[hit] - camPixelY);
                } else {
                    slotX[6] = -1000;
                    slotY[6] = -1000;
                }
            }
            if (hoverSprite == null) {
                refreshLabels();
                if (walkMask != null && tileLayer.hasGrid && hitIndex != -1 && walkMask.get(hitIndex) != 0) {
                    if (hintBottom != null && hintBottom.length() > 0) {
                        setBottomLabel(hintBottom);
                    }
                    if (hintTop != null && hintTop.length() > 0) {
                        setTopLabel(hintTop);
                    }
                }
            }
            if (needsFullRedraw) {
                redrawRegion();
            }
            layoutReady = true;
        } catch (Throwable e) {
        }
    }

    // ── Scrolling tile buffer ────────────────────────────────────────
    // Moves the wrapped tile buffer to the new first cell. Small scrolls only
    // redraw the uncovered column and row strips, larger ones redraw all.

    private void redrawRegion() {
        OffscreenBuffer.bindToBuffer();
        ClipArea.resetClip();
        TileLayer layer = tileLayer;
        int startCol = firstCol;
        int startRow = firstRow;
        int stopCol = endCol;
        int stopRow = endRow;
        int cols = stopCol - startCol + 1;
        int rows = stopRow - startRow + 1;
        int oldCol = layer.scrollCol;
        int oldRow = layer.scrollRow;
        layer.scrollCol = startCol;
        layer.scrollRow = startRow;
        if (OffscreenBuffer.stale) {
            layer.redrawAll();
            return;
        }
        int deltaCol = startCol - oldCol;
        int deltaRow = startRow - oldRow;
        if (deltaCol != 0 || deltaRow != 0) {
            if (Math.abs(deltaCol) >= cols || Math.abs(deltaRow) >= rows) {
                layer.redrawAll();
                return;
            }
            int shiftX = deltaCol * layer.cellWidth;
            int shiftY = deltaRow * layer.cellHeight;
            OffscreenBuffer.scrollX = IoUtil.floorMod(OffscreenBuffer.scrollX + shiftX, OffscreenBuffer.image.getWidth());
            OffscreenBuffer.scrollY = IoUtil.floorMod(OffscreenBuffer.scrollY + shiftY, OffscreenBuffer.image.getHeight());
            OffscreenBuffer.scrollWrap = OffscreenBuffer.scrollX != 0 || OffscreenBuffer.scrollY != 0;
            int scrollX = OffscreenBuffer.scrollX;
            int scrollY = OffscreenBuffer.scrollY;
            int bufferWidth = OffscreenBuffer.width;
            int bufferHeight = OffscreenBuffer.height;
            int bufferCols = bufferWidth / layer.cellWidth;
            int bufferRows = bufferHeight / layer.cellHeight;
            int spareCols = bufferCols - cols;
            int spareRows = bufferRows - rows;
            boolean dirtyX = shiftX != 0;
            boolean dirtyY = shiftY != 0;
            layer.columnRect = null;
            layer.columnTarget = null;
            layer.rowTarget = null;
            int originPixelX = startCol * layer.cellWidth;
            int originPixelY = startRow * layer.cellHeight;
            if (dirtyX) {
                int fromCol = startCol;
                int toCol = stopCol;
                int targetPixelX = scrollX;
                if (deltaCol > 0) {
                    targetPixelX = IoUtil.floorMod(scrollX - shiftX, bufferWidth);
                    fromCol = stopCol - deltaCol + (spareCols + 1);
                    toCol = stopCol + (spareCols + 1);
                } else if (deltaCol < 0) {
                    toCol = startCol - deltaCol;
                }
                int toRow = startRow + bufferRows;
                int width = (toCol - fromCol) * layer.cellWidth;
                int height = (toRow - startRow) * layer.cellHeight;
                layer.columnRect = IoUtil.intArrayOf(fromCol * layer.cellWidth, startRow * layer.cellHeight, width, height);
                layer.columnClip = IoUtil.intArrayOf(fromCol * layer.cellWidth - originPixelX, startRow * layer.cellHeight - originPixelY, width, height);
                layer.columnTarget = IoUtil.intArrayOf(targetPixelX, 0, width, bufferHeight);
                layer.drawTilesWrapped(fromCol, startRow, toCol, toRow, targetPixelX, scrollY);
            }
            if (dirtyY) {
                int fromRow = startRow;
                int toRow = stopRow;
                int targetPixelY = scrollY;
                if (deltaRow > 0) {
                    targetPixelY = IoUtil.floorMod(scrollY - shiftY, bufferHeight);
                    fromRow = stopRow - deltaRow + (spareRows + 1);
                    toRow = stopRow + (spareRows + 1);
                } else if (deltaRow < 0) {
                    toRow = startRow - deltaRow;
                }
                int toCol = startCol + bufferCols;
                int width = (toCol - startCol) * layer.cellWidth;
                int height = (toRow - fromRow) * layer.cellHeight;
                IoUtil.intArrayOf(startCol * layer.cellWidth, fromRow * layer.cellHeight, width, height);
                layer.rowClip = IoUtil.intArrayOf(startCol * layer.cellWidth - originPixelX, fromRow * layer.cellHeight - originPixelY, width, height);
                layer.rowTarget = IoUtil.intArrayOf(0, targetPixelY, bufferWidth, height);
                layer.drawTilesWrapped(startCol, fromRow, toCol, toRow, scrollX, targetPixelY);
            }
            if (layer.columnTarget != null) {
                ClipArea.setClipRectArray(layer.columnClip);
                layer.owner.mapView.drawTileFrames();
                ClipArea.setClipRectArray(layer.columnClip);
                layer.drawGridFrames(-originPixelX, -originPixelY);
            }
            if (layer.rowTarget != null) {
                ClipArea.setClipRectArray(layer.rowClip);
                layer.owner.mapView.drawTileFrames();
                ClipArea.setClipRectArray(layer.rowClip);
                layer.drawGridFrames(-originPixelX, -originPixelY);
            }
        }
    }

    public final void jumpToCell(int cellX, int cellY, int mode, int duration) {
        begin();
        try {
            jumpToCellPixel(cellX, cellY, mode, duration);
        } finally {
            releaseLock();
        }
    }

    private void jumpToCellPixel(int cellX, int cellY, int mode, int duration) {
        startMove(cellX * cellWidth + cellWidth / 2, cellY * cellHeight + cellHeight / 2, mode, duration);
    }

    public final void jumpToRelativeCell(int dx, int dy, int mode, int duration) {
        begin();
        try {
            jumpToCellPixel(targetX / cellWidth + dx, targetY / cellHeight + dy, mode, duration);
        } finally {
            releaseLock();
        }
    }

    public final void moveRelative(int dx, int dy, int mode, int duration) {
        begin();
        try {
            int base;
            switch (moveState) {
                case 1:
                    base = targetX;
                    break;
                default:
                    base = cursorX;
                    break;
            }
            int nx = base + dx;
            switch (moveState) {
                case 1:
                    base = targetY;
                    break;
                default:
                    base = cursorY;
                    break;
            }
            startMove(nx, base + dy, mode, duration);
        } finally {
            releaseLock();
        }
    }

    public final void moveToPixel(int pixelX, int pixelY, int mode, int duration) {
        begin();
        try {
            startMove(pixelX, pixelY, mode, duration);
        } finally {
            releaseLock();
        }
    }

    // Modes: 0 jump, 1 animated scroll, 2 follow the selected sprite,
    // 3 animated only when the camera has to move.
    private void startMove(int nx, int ny, int mode, int duration) {
        int clampedX = IoUtil.clamp(nx, minX, maxX - 1);
        int clampedY = IoUtil.clamp(ny, minY, maxY - 1);
        if (speedScale == 0) {
            mode = 0;
            duration = 0;
        } else if (duration > 0) {
            duration = duration * speedScale / 1000;
        }
        switch (mode) {
            case 0:
                moveState = mode;
                targetX = clampedX;
                targetY = clampedY;
                stepCount = 0;
                startX = cursorX;
                startY = cursorY;
                moveCursor(clampedX, clampedY);
                return;
            case 1:
            case 3:
                break;
            case 2:
                moveState = mode;
                if (spriteList.count > 0 && gridWidth > 0 && selectedSprite != null) {
                    gridCol = selectedSprite.gridCol;
                    gridRow = selectedSprite.gridRow;
                }
                if (duration != 0) {
                    break;
                }
                return;
            default:
                return;
        }
        boolean fromTarget = false;
        if (moveState == 0) {
            originX = cursorX;
            originY = cursorY;
        } else {
            int x = targetX;
            startX = x;
            originX = x;
            cursorX = x;
            int y = targetY;
            startY = y;
            originY = y;
            cursorY = y;
            fromTarget = true;
        }
        moveDuration = duration;
        targetX = clampedX;
        targetY = clampedY;
        stepCount = 0;
        startX = cursorX;
        startY = cursorY;
        if (originX == targetX && originY == targetY) {
            engine.clearFlags(-2097153);
        } else {
            engine.setFlags(2097152);
        }
        if (fromTarget) {
            moveStartTime = engine.time;
        } else {
            moveStartTime = Long.MAX_VALUE;
        }
        boolean scrollsX = centerX(originX) != centerX(targetX);
        boolean scrollsY = centerY(originY) != centerY(targetY);
        if (mode == 3 && !scrollsX && !scrollsY) {
            moveState = 0;
            moveCursor(clampedX, clampedY);
            return;
        }
        moveState = mode;
    }

    public final void moveToGrid(int col, int row, int mode, int duration) {
        begin();
        try {
            moveToGridCell(col, row, mode, duration);
        } finally {
            releaseLock();
        }
    }

    private void moveToGridCell(int col, int row, int mode, int duration) {
        prevCellIndex = gridCol + gridRow * gridWidth;
        gridCol = IoUtil.clamp(col, 0, gridWidth - 1);
        gridRow = IoUtil.clamp(row, 0, gridHeight - 1);
        cellIndex = gridCol + gridRow * gridWidth;
        startMove(tileLayer.getCornerX(gridCol, gridRow), tileLayer.getCornerY(gridCol, gridRow), mode, duration);
    }

    public final void moveGridRelative(int dx, int dy, int mode, int duration) {
        begin();
        try {
            moveToGridCell(gridCol + dx, gridRow + dy, mode, duration);
        } finally {
            releaseLock();
        }
    }

    // ── Sprite lookup ────────────────────────────────────────────────
    // Negative ids select relative targets: -8..-4 the next sprite carrying a
    // flag bit, -3 none, -2 the focus sprite.

    private SpriteNode findSprite(int spriteId) {
        switch (spriteId) {
            case -8:
                return findNextSprite(16);
            case -7:
                return findNextSprite(8);
            case -6:
                return findNextSprite(128);
            case -5:
                return findNextSprite(64);
            case -4:
                return findNextSprite(32);
            case -3:
                return null;
            case -2:
                return focusSprite;
            default:
                for (SpriteNode node = spriteList.tail; node != null; node = node.prev) {
                    if (spriteId == node.id) {
                        return node;
                    }
                }
                return null;
        }
    }

    // Cycles from the hovered/selected sprite to the next visible one with a flag bit.
    private SpriteNode findNextSprite(int flagMask) {
        SpriteNode origin = hoverSprite;
        if (origin == null) {
            origin = selectedSprite;
        }
        if (origin == null) {
            origin = spriteList.head;
        }
        SpriteNode n = origin;
        if (origin != null) {
            do {
                if (n == null) {
                    return null;
                }
                n = n.next;
                if (n == null) {
                    n = spriteList.head;
                }
                if (n != null && (n.flags & 1) == 0 && (n.flags & flagMask) != 0) {
                    return n;
                }
            } while (n != origin);
        }
        return null;
    }

    public final void selectSprite(int spriteId, int mode, int duration) {
        begin();
        try {
            doSelect(spriteId, mode, duration);
        } finally {
            releaseLock();
        }
    }

    private void doSelect(int spriteId, int mode, int duration) {
        SpriteNode target;
        switch (spriteId) {
            case -6:
                target = findNextSprite(128);
                break;
            case -5:
                target = findNextSprite(64);
                break;
            case -4:
                target = findNextSprite(32);
                break;
            case -3:
            case -2:
                target = focusSprite;
                break;
            case -1:
                moveState = 0;
                selectedSprite = null;
                return;
            default:
                target = findSprite(spriteId);
                break;
        }
        if (target == null) {
            return;
        }
        int gx = target.col * cellWidth + cellWidth / 2;
        int gy = target.row * cellHeight + cellHeight / 2;
        SpriteNode select = target;
        if (tileLayer.hasGrid) {
            gridCol = target.gridCol;
            gridRow = target.gridRow;
        }
        if (spriteId == -3) {
            // Move to the end point stored in the sprite's path
            if (target.path == null || target.path.length < 5) {
                return;
            }
            gx += (target.path == null ? 0 : target.path[3] & 0xff) * cellWidth;
            gy += (target.path == null ? 0 : target.path[4] & 0xff) * cellHeight;
            select = null;
        }
        selectedSprite = select;
        boolean far = select != null && Math.abs(cursorCol - target.col) + Math.abs(cursorRow - target.row) > 1;
        startMove(gx, gy, mode, far ? duration : 0);
    }

    // ── Tick ─────────────────────────────────────────────────────────
    // Advances tweens, effects, sprite movement and the camera move for one
    // frame, then feeds pending keys to the text input.

    public final void tick() {
        if (state != STATE_IDLE) {
            return;
        }
        if (!tryEnter(STATE_TICK)) {
            engine.setFlags(4194304);
            return;
        }
        try {
            for (int j = tweens.size() - 1; j >= 0; j--) {
                TweenEffect effect = (TweenEffect) tweens.elementAt(j);
                boolean alive;
                if (effect.duration == 0) {
                    alive = false;
                } else {
                    if (effect.startTime == 0) {
                        effect.startTime = effect.engine.time;
                    }
                    int elapsed = effect.engine.time - effect.startTime;
                    if (elapsed > effect.duration) {
                        elapsed = effect.duration;
                    }
                    effect.x = (effect.fromX * (effect.duration - elapsed) + effect.toX * elapsed) / effect.duration;
                    effect.y = (effect.fromY * (effect.duration - elapsed) + effect.toY * elapsed) / effect.duration;
                    if (elapsed >= effect.duration) {
                        effect.duration = 0;
                    }
                    alive = true;
                }
                if (!alive) {
                    tweens.removeElementAt(j);
                }
            }
            for (int j = progressBars.size() - 1; j >= 0; j--) {
                ProgressBar bar = (ProgressBar) progressBars.elementAt(j);
                boolean alive;
                if ((bar.flags & 0x2000) == 0) {
                    alive = false;
                } else {
                    if (bar.startTime == 0) {
                        bar.startTime = bar.engine.time;
                    }
                    if (bar.duration > 0) {
                        int elapsed = bar.engine.time - bar.startTime;
                        if (elapsed > bar.duration) {
                            elapsed = bar.duration;
                        }
                        bar.x = (bar.fromX * (bar.duration - elapsed) + bar.toX * elapsed) / bar.duration;
                        bar.y = (bar.fromY * (bar.duration - elapsed) + bar.toY * elapsed) / bar.duration;
                        if (elapsed >= bar.duration) {
                            bar.duration = 0;
                        }
                    }
                    if (bar.lastFrame != bar.engine.frame) {
                        int newFlags = PoTypeReader.advance(bar.flags);
                        if (newFlags == bar.flags) {
                            if (bar.duration == 0) {
                                newFlags &= ~0x2000;
                            } else {
                                newFlags &= ~0xff0000;
                            }
                        }
                        bar.flags = newFlags;
                        bar.lastFrame = bar.engine.frame;
                    }
                    alive = true;
                }
                if (!alive) {
                    progressBars.removeElementAt(j);
                }
            }
            switch (viewMode) {
                case 1: {
                    boolean active = tweens.size() > 0 | progressBars.size() > 0;
                    moveCheck: {
                        if (tileLayer != null) {
                            active |= advanceSprites();
                            long now = engine.time;
                            if (now < moveStartTime) {
                                moveStartTime = now;
                            }
                            int elapsed = (int) (now - moveStartTime);
                            int dur = moveDuration;
                            switch (moveState) {
                                case 1:
                                    break;
                                case 2:
                                    if (selectedSprite != null) {
                                        if (spriteList.count > 0 && gridWidth > 0) {
                                            gridCol = selectedSprite.gridCol;
                                            gridRow = selectedSprite.gridRow;
                                        }
                                        if (elapsed < dur && dur > 0) {
                                            targetX = selectedSprite.toX = selectedSprite.x;
                                            targetY = selectedSprite.toY = selectedSprite.y;
                                            break;
                                        }
                                        targetX = selectedSprite.x;
                                        targetY = selectedSprite.y;
                                        moveCursor(selectedSprite.x, selectedSprite.y);
                                        break moveCheck;
                                    }
                                    moveState = 0;
                                    break;
                                default:
                                    break moveCheck;
                            }
                            active = true;
                            if (stepCount >= 0 && elapsed < dur) {
                                moveCursor((startX * (dur - elapsed) + targetX * elapsed) / dur, (startY * (dur - elapsed) + targetY * elapsed) / dur);
                                stepCount++;
                            } else if (moveState == 1) {
                                moveCursor(targetX, targetY);
                                synchronized (engine.loader.lock) {
                                    moveState = 0;
                                    engine.clearFlags(-2097153);
                                    engine.loader.signal();
                                }
                            }
                        }
                    }
                    if (active) {
                        engine.clearFlags(-4194305);
                    } else {
                        engine.setFlags(4194304);
                        if (focusSprite != null && !tileLayer.hasGrid && (reachCol != focusSprite.col || reachRow != focusSprite.row)) {
                            computeReach(focusSprite.col, focusSprite.row);
                        }
                    }
                    if (moveState == 0) {
                        engine.loader.signal();
                    }
                    break;
                }
                default:
                    engine.setFlags(4194304);
                    break;
            }
            if (inputActive) {
                int keyFlags = engine.keyState();
                if ((keyFlags & 0x8000) != 0) {
                    engine.clearFlags(-1664090112);
                    textInput.commit();
                } else if ((keyFlags & 0x20000) != 0) {
                    engine.clearFlags(-1664090112);
                    textInput.prevKey();
                } else if ((keyFlags & 0x40000) != 0) {
                    engine.clearFlags(-1664090112);
                    textInput.nextKey();
                } else {
                    int k = engine.input.keyCode;
                    if (k != 0) {
                        textInput.pressKey(k);
                    }
                }
                syncInputText();
            }
        } catch (Throwable e) {
        }
        synchronized (stateLock) {
            state = STATE_IDLE;
        }
    }

    // ── Visual effects ───────────────────────────────────────────────

    public final void addTween(int fontId, int style, String text, int fromX, int fromY, int toX, int toY, int duration) {
        begin();
        try {
            TweenEffect effect = new TweenEffect(engine, engine.getFont(fontId), style, text, fromX, fromY, toX, toY, duration);
            tweens.addElement(effect);
        } finally {
            releaseLock();
        }
    }

    public final void addBar(int spriteId, int frameIndex, int fromX, int fromY, int toX, int toY, int duration) {
        begin();
        try {
            PoTypeReader source;
            int frame;
            if (spriteId == -1) {
                source = controller.poReader;
                frame = frameIndex | 0x6000;
            } else {
                SpriteNode node = findSprite(spriteId);
                if (node == null) {
                    return;
                }
                source = node.poType.header;
                frame = node.poType.shortData[frameIndex];
            }
            ProgressBar bar = new ProgressBar(engine, source, frame, fromX, fromY, toX, toY, duration);
            progressBars.addElement(bar);
        } finally {
            releaseLock();
        }
    }

    // ── Server message: sprite state update ──────────────────────────

    public final void readState(DataInputStream dis) throws IOException {
        begin();
        boolean redrawn = false;
        try {
            int focusId = dis.readInt();
            SpriteNode focusNode = findSprite(focusId);
            if (dis.readBoolean()) {
                String desc = dis.readUTF();
                bottomText = desc;
                switch (viewMode) {
                    case 1:
                        if (tileLayer != null) {
                            tileLayer.description = desc;
                        }
                        break;
                    case 2:
                        if (handle != null) {
                            handle.description = desc;
                        }
                        setBottomLabel(desc);
                        break;
                    default:
                        break;
                }
            }
            if (dis.readBoolean()) {
                String title = dis.readUTF();
                topText = title;
                switch (viewMode) {
                    case 1:
                        if (tileLayer != null) {
                            tileLayer.name = title;
                        }
                        break;
                    default:
                        break;
                }
            }
            byte offFrame = dis.readByte();
            if (offFrame != -2) {
                altFrameOff = offFrame;
            }
            if (dis.readBoolean()) {
                hintBottom = dis.readUTF();
            }
            if (dis.readBoolean()) {
                hintTop = dis.readUTF();
            }
            byte onFrame = dis.readByte();
            if (onFrame != -2) {
                altFrameOn = onFrame;
            }
            boolean hadBlockTable = blockTable != null;
            boolean newBlockTable = false;
            byte tableSize = dis.readByte();
            if (tableSize > 0) {
                blockTable = new byte[tableSize];
                IoUtil.readFully(dis, blockTable, null);
                newBlockTable = true;
                int maskSize = dis.readUnsignedShort();
                if (maskSize > 0) {
                    walkMask = new WalkMask();
                    walkMask.bits = new byte[tileLayer.gridWidth * tileLayer.gridHeight + 7 >> 3];
                    byte[] mask = IoUtil.readBytes(dis, maskSize);
                    System.arraycopy(mask, 0, walkMask.bits, 0, Math.min(mask.length, walkMask.bits.length));
                } else {
                    walkMask = null;
                }
                OffscreenBuffer.stale = true;
            } else if (tableSize == 0) {
                if (blockTable != null) {
                    OffscreenBuffer.stale = true;
                }
                blockTable = null;
                walkMask = null;
            }
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                int spriteId = dis.readInt();
                int fieldMask = dis.readUnsignedShort();
                SpriteNode node = findSprite(spriteId);
                if (node == null) {
                    node = new SpriteNode();
                }
                if ((fieldMask & 1) != 0) {
                    node.pose = dis.readByte();
                    node.animFrame = -1;
                }
                if ((fieldMask & 0x800) != 0) {
                    node.underlay = dis.readByte();
                }
                if ((fieldMask & 0x1000) != 0) {
                    node.overlay = dis.readByte();
                }
                if ((fieldMask & 2) != 0) {
                    node.flags = dis.readByte();
                }
                if ((fieldMask & 4) != 0) {
                    node.name = dis.readUTF();
                }
                if ((fieldMask & 8) != 0) {
                    node.detail = dis.readUTF();
                }
                if ((fieldMask & 0x10) != 0) {
                    node.caption = dis.readUTF();
                }
                if ((fieldMask & 0x20) != 0) {
                    node.hoverFrame = dis.readByte();
                }
                if ((fieldMask & 0x40) != 0) {
                    node.x = dis.readShort();
                    node.y = dis.readShort();
                    node.col = (byte) (node.x / cellWidth);
                    node.row = (byte) (node.y / cellHeight);
                    int hit;
                    if (tileLayer.hasGrid && (hit = tileLayer.findNearest(node.x, node.y, 0, 0)) != -1) {
                        node.gridCol = hit % tileLayer.gridWidth;
                        node.gridRow = hit / tileLayer.gridWidth;
                    }
                    if (node != null) {
                        spriteList.reposition(node);
                    }
                }
                if ((fieldMask & 0x100) != 0) {
                    byte[] info = IoUtil.readByteLengthBytes(dis);
                    if (info != null && info.length == 0) {
                        info = null;
                    }
                    node.path = info;
                }
                if ((fieldMask & 0x400) != 0) {
                    node.tint = dis.readShort();
                }
                if (hoverSprite == node && node != null) {
                    setBottomLabel(node.caption);
                    setTopLabel(node.detail);
                }
            }
            if (focusId != -1) {
                setFocus(focusNode);
            }
            showHoverLabels();
            if (newBlockTable || hadBlockTable) {
                redrawRegion();
                redrawn = true;
            }
        } finally {
            releaseLock();
        }
        if (redrawn) {
            Thread.yield();
        }
    }

    // Advances sprite animations and moves; returns true while something visible animates.
    private boolean advanceSprites() {
        boolean animating = false;
        try {
            SpriteNode node = spriteList.head;
            while (node != null) {
                node.animating = false;
                if ((node.flags & 2) != 0) {
                    PoTypeReader reader = node.poType.header;
                    short frame = node.poType.shortData[node.pose];
                    if ((frame & 0xe000) == 24576) {
                        int frameCount = reader.frameCount(frame & 0x1fff);
                        if (node.animFrame < frameCount - 1) {
                            node.animating = true;
                            if ((node.flags & 4) == 0) {
                                animating = true;
                            }
                            if (animTick < engine.frame || node.animFrame < 0) {
                                node.animFrame++;
                            }
                        }
                    }
                }
                boolean ended = false;
                switch (node.moveKind) {
                    case 1: {
                        node.animating = true;
                        if ((node.flags & 4) == 0) {
                            animating = true;
                        }
                        int time = engine.time;
                        int duration = node.moveDuration;
                        int elapsed = IoUtil.clamp(time - node.moveStart, 0, duration);
                        if (elapsed >= duration) {
                            node.fromX = node.x = node.toX;
                            node.fromY = node.y = node.toY;
                            node.col = (byte) (node.x / cellWidth);
                            node.row = (byte) (node.y / cellHeight);
                            ended = true;
                        } else {
                            node.x = (short) ((node.fromX * (duration - elapsed) + node.toX * elapsed) / duration);
                            node.y = (short) ((node.fromY * (duration - elapsed) + node.toY * elapsed) / duration);
                        }
                        node.col = (byte) (node.x / cellWidth);
                        node.row = (byte) (node.y / cellHeight);
                        spriteList.reposition(node);
                        if (hoverSprite == node) {
                            updateHover();
                        } else if (hoverSprite == null && node.x == cursorX && node.y == cursorY) {
                            hoverSprite = node;
                            showHoverLabels();
                        }
                        if (ended) {
                            byte[] data = node.path;
                            if (data != null) {
                                if (Path.position(data) == 0) {
                                    node.stepDuration = node.moveDuration;
                                }
                                // Step the path to its next cell
                                boolean stepped;
                                int position = Path.position(data);
                                if (position >= Path.length(data)) {
                                    stepped = false;
                                } else {
                                    int step = Path.step(data, position);
                                    int pathX = Path.x(data);
                                    int pathY = Path.y(data);
                                    data[6] = (byte) (pathX + DirectionTables.dxOffsets[step]);
                                    data[7] = (byte) (pathY + DirectionTables.dyOffsets[step]);
                                    data[5]++;
                                    stepped = true;
                                }
                                if (stepped) {
                                    int dir = Path.step(data, Path.position(data) - 1);
                                    if (tileLayer.hasGrid) {
                                        setSpriteTargetCell(node.id, Path.x(data), Path.y(data), node.moveKind, node.moveDuration);
                                    } else {
                                        int stepDuration = node.stepDuration;
                                        int tileX = Path.x(data);
                                        int tileY = Path.y(data);
                                        startSpriteMove(node.id, tileX * cellWidth + cellWidth / 2, tileY * cellHeight + cellHeight / 2, node.moveKind, stepDuration);
                                    }
                                    // Walking pose for the direction, falling back to the current pose
                                    int curPose = node.pose;
                                    int newPose;
                                    if (dir < 4) {
                                        newPose = dir + 5;
                                    } else {
                                        newPose = dir + 5 & 1;
                                    }
                                    if (node.poType.shortData[newPose] == -1) {
                                        if (curPose > 0 && curPose <= 4) {
                                            newPose = curPose + 4;
                                        } else if (curPose >= 5 && curPose <= 8) {
                                            newPose = curPose;
                                        } else {
                                            newPose = curPose;
                                        }
                                    }
                                    node.pose = newPose;
                                    continue;
                                }
                                // Standing pose for the last direction
                                int dir = Path.step(data, Path.position(data) - 1);
                                int curPose = node.pose;
                                int newPose;
                                if (dir < 4) {
                                    newPose = dir + 1;
                                } else {
                                    newPose = dir + 1 & 1;
                                }
                                if (node.poType.shortData[newPose] == -1) {
                                    if (curPose > 0 && curPose <= 4) {
                                        newPose = curPose;
                                    } else if (curPose >= 5 && curPose <= 8) {
                                        newPose = curPose - 4;
                                    } else {
                                        newPose = curPose;
                                    }
                                }
                                node.pose = newPose;
                                node.path = null;
                            }
                            node.moveKind = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                SpriteNode current = node;
                node = node.next;
                if (!current.animating && current.removePending) {
                    spriteList.remove(current);
                    if (focusSprite == current) {
                        focusSprite = null;
                    }
                    if (selectedSprite == current) {
                        selectedSprite = null;
                        if (2 == moveState) {
                            moveState = 0;
                        }
                    }
                    if (hoverSprite == current) {
                        hoverSprite = null;
                    }
                    if (cursorX == current.x && cursorY == current.y) {
                        updateHover();
                    }
                }
            }
            animTick = engine.frame;
        } catch (Throwable e) {
        }
        return animating;
    }

    // ── Rendering ────────────────────────────────────────────────────

    public final void render() {
        if (state != STATE_IDLE) {
            return;
        }
        if (!tryEnter(STATE_RENDER)) {
            engine.setFlags(4194304);
            return;
        }
        try {
            switch (viewMode) {
                case 1:
                    GraphicsUtil.setupGraphics();
                    ClipArea.resetClip();
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillClippedRect(viewX, viewY, viewWidth, viewHeight);
                    ClipArea.setClipRect(viewX, viewY, viewWidth, viewHeight);
                    if (tileLayer != null && layoutReady) {
                        if (needsFullRedraw) {
                            if (OffscreenBuffer.stale) {
                                tileLayer.redrawAll();
                            }
                            int offsetX = camPixelX % cellWidth;
                            int offsetY = camPixelY % cellHeight;
                            OffscreenBuffer.drawScrolled(viewX - offsetX, viewY - offsetY);
                        } else {
                            if (cellWidth * contentHeight == 0) {
                                break;
                            }
                            try {
                                tileLayer.drawTiles(firstCol, firstRow, endCol, endRow, viewX, viewY);
                            } catch (Throwable e) {
                            }
                        }
                        try {
                            drawSpriteList(uiPo.intTable[animOffset]);
                        } catch (Throwable e) {
                        }
                        try {
                            drawFocusPath();
                        } catch (Throwable e) {
                        }
                        try {
                            drawSprites();
                        } catch (Throwable e) {
                        }
                        GraphicsUtil.setupGraphics();
                        drawTweens();
                        try {
                            drawSpriteList(uiPo.intTable[animOffset + 1]);
                        } catch (Throwable e) {
                        }
                    }
                    break;
                case 2:
                    if (handle != null) {
                        handle.paint();
                    }
                    GraphicsUtil.setupGraphics();
                    drawTweens();
                    ClipArea.resetClip();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
        synchronized (stateLock) {
            state = STATE_IDLE;
        }
    }

    private void drawTweens() {
        ClipArea.setClipRect(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < tweens.size(); i++) {
            TweenEffect effect = (TweenEffect) tweens.elementAt(i);
            int originX = slotX[0];
            int originY = slotY[0];
            effect.font.draw(effect.text, originX + effect.x, originY + effect.y, effect.alignX, effect.alignY);
        }
        for (int i = 0; i < progressBars.size(); i++) {
            ProgressBar bar = (ProgressBar) progressBars.elementAt(i);
            int originX = slotX[0];
            int originY = slotY[0];
            bar.reader.drawAnimated(bar.flags, originX + bar.x, originY + bar.y);
        }
    }

    // Draws the remaining walk path of the focus sprite, one arrow frame per step.
    private void drawFocusPath() {
        if (!tileLayer.hasGrid && cellWidth >= 16) {
            int cw = cellWidth;
            int ch = cellHeight;
            int mx = slotX[0];
            int my = slotY[0];
            PoTypeReader reader = tilePo.header;
            short[] shortData = tilePo.shortData;

            int[] xOff = { -cw, cw, 0, 0 };
            int[] yOff = { 0, 0, -ch, ch };

            byte[] pathData;
            if (focusSprite != null && (pathData = focusSprite.path) != null && Path.length(pathData) > 0) {
                int px = mx + Path.x(pathData) * cw + cw / 2;
                int py = my + Path.y(pathData) * ch + ch / 2;

                short startPose = shortData.length > 5 ? shortData[5] : -1;
                short endPose = shortData.length > 4 ? shortData[4] : -2;

                int dir = 4;
                int start = Path.position(pathData);
                int total = Path.length(pathData);
                for (int index = start; index < total; index++) {
                    PoTypeReader.drawIndex = index;
                    dir = Path.step(pathData, index);
                    short pose = index <= 0 && startPose != -1 ? startPose : shortData[dir];
                    if (pose != -1) {
                        reader.draw(pose, px, py);
                    }
                    px += xOff[dir];
                    py += yOff[dir];
                }

                short tail;
                if (start < total && (tail = endPose != -2 ? endPose : shortData[dir]) != -1) {
                    reader.draw(tail, px, py);
                }
            }
        }
    }

    // ── Sprite move tracking ─────────────────────────────────────────
    // Returns 0 if the sprite is idle, otherwise the remaining move time.

    public final int getSpriteRemaining(int spriteId) {
        SpriteNode s = findSprite(spriteId);
        if (s == null) {
            return 0;
        }
        if (s.moveKind == 0) {
            return 0;
        }
        int start = s.moveStart;
        int now = engine.time;
        int duration = s.moveDuration;
        return duration - IoUtil.clamp(now - start, 0, duration);
    }

    // ── Handle screens ───────────────────────────────────────────────

    public final Handle getOldHandle() {
        return oldHandle;
    }

    public final void setHandle(Handle handle) {
        begin();
        try {
            applyHandle(handle);
        } finally {
            releaseLock();
        }
    }

    private void applyHandle(Handle handle) {
        boolean wasMapView = viewMode == 1;
        changeViewMode(0);
        OffscreenBuffer.resetScroll();
        if (wasMapView && handle != null && handle.overlay) {
            // Paint the map once into the buffer as the backdrop of an overlay handle
            OffscreenBuffer.stale = true;
            OffscreenBuffer.scrollX = 0;
            OffscreenBuffer.scrollY = 0;
            OffscreenBuffer.bindToBuffer();
            ClipArea.resetClip();
            GraphicsUtil.clearArea();
            ClipArea.setClipRect(viewX, viewY, viewWidth, viewHeight);
            tileLayer.drawTiles(firstCol, firstRow, endCol, endRow, viewX - camPixelX % cellWidth, viewY - camPixelY % cellHeight);
            tileLayer.drawGridFrames(viewX - camPixelX, viewY - camPixelY);
            ClipArea.resetClip();
            drawSpriteList(uiPo.intTable[animOffset]);
            drawFocusPath();
            drawSprites();
            drawTweens();
            drawSpriteList(uiPo.intTable[animOffset + 1]);
        }
        boolean restoreOld = false;
        if (handle == null) {
            if (oldHandle != null) {
                oldHandle.dispose();
                oldHandle = null;
            }
        } else if (handle.overlay) {
            if (this.handle != null && !this.handle.overlay) {
                restoreOld = true;
                oldHandle = this.handle;
            }
        } else if (handle.closesPrevious && oldHandle != null) {
            oldHandle.dispose();
            oldHandle = null;
        }
        if (this.handle != null) {
            this.handle.onHide();
        }
        if (handle != null) {
            handle.onShow();
        }
        if (this.handle != null) {
            this.handle.afterHide();
        }
        if (handle != null) {
            handle.afterShow();
        }
        this.handle = handle;
        if (this.handle != null) {
            changeViewMode(2);
        }
        if (restoreOld) {
            oldHandle.onShow();
            oldHandle.afterShow();
        }
    }

    // ── View mode ────────────────────────────────────────────────────

    public final int getViewMode() {
        return viewMode;
    }

    public final void setViewMode(int mode) {
        begin();
        try {
            changeViewMode(mode);
        } finally {
            releaseLock();
        }
    }

    private void changeViewMode(int mode) {
        if (poReader != null) {
            controller.poReader = poReader;
        }
        viewMode = mode;
        hideInput();
        tweens.removeAllElements();
        progressBars.removeAllElements();
        engine.resetInput();
        applyFullRedraw(true);
        switch (mode) {
            case 2:
                if (handle != null && handle.hasTextInput) {
                    showInput();
                }
                break;
            default:
                break;
        }
    }

    public final Handle getHandle() {
        return handle;
    }

    // ── Animation ────────────────────────────────────────────────────

    public final void setAnimFrame(int frame) {
        begin();
        try {
            animOffset = frame << 1;
        } finally {
            releaseLock();
        }
    }

    // ── Sprite reference renderer ────────────────────────────────────
    // Each reference encodes what to draw and where:
    //   bits 0-15:  frame (0xffff for none)
    //   bits 16-23: anchor slot for x/y
    //   bits 24-27: source (1 cursor, 2 grid cursor, 3 body, 4 path,
    //               5 hovered sprite, 6 tile sheet, 7 focus sprite, other hud)
    //   bit 28:     reset the clip before drawing
    private void drawSpriteList(int[] spriteRefs) {
        if (spriteRefs == null) {
            return;
        }
        for (int i = 0; i < spriteRefs.length; i++) {
            PoTypeReader.drawIndex = 0;
            int ref = spriteRefs[i];
            int frame = ref & 0xffff;
            if (frame == 65535) {
                frame = -1;
            }
            int slot = ref >> 16 & 0xff;
            int x = slotX[slot];
            int y = slotY[slot];
            if ((ref & 0x10000000) != 0) {
                ClipArea.resetClip();
            }
            int typeBits = ref & 0xf000000;
            boolean cursorType = typeBits == 16777216;
            boolean gridType = typeBits == 33554432;
            int col = cursorCol;
            int row = cursorRow;
            int hoverPose = -1;

            if (cursorType) {
                if (reachable != null && reachable[col + row * mapCols] == 127) {
                    hoverPose = tileLayer.blockedFrame;
                } else {
                    int tileId = tileLayer.tiles[row][col] & 0xff;
                    int tileTypeId = tileLayer.tileSet.typeMap[tileId] & 0xff;
                    if ((hoverPose = tileLayer.typeFrames[tileTypeId]) == tileLayer.edgeFrame) {
                        // Border cells use the side frame when that side is open, else the wall frame
                        if (col == 0 && tileLayer.leftFrame != -1) {
                            hoverPose = (tileLayer.openSides & 1) != 0 ? tileLayer.leftFrame : tileLayer.wallFrame;
                        } else if (col == mapCols - 1 && tileLayer.rightFrame != -1) {
                            hoverPose = (tileLayer.openSides & 2) != 0 ? tileLayer.rightFrame : tileLayer.wallFrame;
                        } else if (row == 0 && tileLayer.topFrame != -1) {
                            hoverPose = (tileLayer.openSides & 4) != 0 ? tileLayer.topFrame : tileLayer.wallFrame;
                        } else if (row == mapRows - 1 && tileLayer.bottomFrame != -1) {
                            hoverPose = (tileLayer.openSides & 8) != 0 ? tileLayer.bottomFrame : tileLayer.wallFrame;
                        }
                    }
                }
            } else if (gridType) {
                hoverPose = tileLayer.typeFrames[0];
            } else if (typeBits == 100663296 && frame != -1) {
                frame = tileLayer.frameIds[frame];
            }

            if (hoverPose != -1) {
                frame = bodyPo.shortData[hoverPose];
            }

            if (cursorType || gridType) {
                boolean poseForced = false;
                int spriteFrame;
                short pose;
                if (hoverSprite != null && (spriteFrame = hoverSprite.hoverFrame) != -1 && (pose = bodyPo.shortData[spriteFrame]) != -1) {
                    frame = pose;
                    poseForced = true;
                }
                if (!poseForced && tileLayer.hasGrid && hitIndex != -1) {
                    if (walkMask != null && walkMask.get(hitIndex) != 0) {
                        if (altFrameOn != -1) {
                            frame = bodyPo.shortData[altFrameOn];
                        }
                    } else if ((walkMask == null || walkMask.get(hitIndex) == 0) && altFrameOff != -1) {
                        frame = bodyPo.shortData[altFrameOff];
                    }
                }
            }

            switch (typeBits) {
                case 16777216:
                case 33554432:
                case 50331648:
                    bodyPo.header.draw(frame, x, y);
                    break;
                case 67108864:
                    tilePo.header.draw(frame, x, y);
                    break;
                case 83886080:
                    if (hoverSprite != null) {
                        hoverSprite.poType.header.draw(frame, x, y);
                    }
                    break;
                case 100663296:
                    tileLayer.spriteSheet.draw(frame, x, y);
                    break;
                case 117440512:
                    try {
                        if (focusSprite != null && frame != -1) {
                            focusSprite.poType.header.draw(focusSprite.poType.shortData[frame], x, y);
                        }
                    } catch (Throwable e) {
                    }
                    break;
                default:
                    uiPo.header.draw(frame, x, y);
                    break;
            }
        }
    }

    // ── State lock ───────────────────────────────────────────────────

    public final boolean isIdle() {
        return state == STATE_IDLE;
    }

    public final boolean isModal() {
        return state == STATE_EXCLUSIVE;
    }

    final boolean tryEnter(int newState) {
        synchronized (stateLock) {
            if (state != STATE_IDLE) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    private void begin() {
        while (true) {
            synchronized (stateLock) {
                if (state == STATE_IDLE) {
                    state = STATE_EXCLUSIVE;
                    return;
                }
            }
            Thread.yield();
        }
    }

    final void releaseLock() {
        synchronized (stateLock) {
            state = STATE_IDLE;
        }
    }

    // ── Map load ─────────────────────────────────────────────────────

    public final void load(DataInputStream dis) throws IOException {
        begin();
        try {
            applyHandle(null);
            hitIndex = -1;
            focusSprite = null;
            hoverSprite = null;
            selectedSprite = null;
            moveState = 0;

            byte renderOptions = dis.readByte();
            speedScale = dis.readInt();
            topLabelId = dis.readUnsignedByte();
            topSubLabelId = dis.readUnsignedByte();
            bottomLabelId = dis.readUnsignedByte();
            bottomSubLabelId = dis.readUnsignedByte();
            engine.labels.setLabel(topLabelId, "");
            engine.labels.setLabel(bottomLabelId, "");

            PoType mapPo = new PoType(engine, -1, dis);
            mapPo.header.retain();
            if (poReader != null) {
                poReader.release();
                poReader = null;
            }
            mapPo.header.load();
            engine.loader.update();
            poReader = mapPo.header;
            controller.poReader = poReader;

            byte idx = mapPo.byteData[0][MapFields.BODY_SET];
            PoType nextBodyPo = poReader.getPoType(idx);
            nextBodyPo.header.retain();
            if (bodyPo != null) {
                bodyPo.header.release();
            }
            bodyPo = nextBodyPo;

            idx = mapPo.byteData[0][MapFields.TILE_SET];
            PoType nextTilePo = poReader.getPoType(idx);
            nextTilePo.header.retain();
            if (tilePo != null) {
                tilePo.header.release();
            }
            tilePo = nextTilePo;

            idx = mapPo.byteData[0][MapFields.UI_SET];
            PoType nextUiPo = poReader.getPoType(idx);
            nextUiPo.header.retain();
            if (uiPo != null) {
                uiPo.header.release();
            }
            uiPo = nextUiPo;

            byte typeIdx = mapPo.byteData[0][1];
            PoType typePo = poReader.getPoType(typeIdx);
            TileSet tileSet = new TileSet(typePo);
            byte sheetIdx = mapPo.byteData[0][0];
            PoType sheetPo = poReader.getPoType(sheetIdx);
            TileLayer layer = new TileLayer(engine, tileSet, sheetPo, renderOptions);
            layer.edgeHover = mapPo.shortTable[0][MapFields.EDGE_HOVER] != 0;
            layer.spriteSheet.retain();
            layer.tileSet.reader.retain();
            if (tileLayer != null) {
                TileLayer old = tileLayer;
                old.tileSet.reader.release();
                old.spriteSheet.release();
                tileLayer = null;
            }
            tileLayer = layer;

            byte[] spritePoIds = mapPo.byteData[1];
            for (int i = 0; i < spritePoIds.length; i++) {
                poReader.getPoType(spritePoIds[i]).header.retain();
            }

            // Release the previous sprites
            for (SpriteNode n = spriteList.head; n != null; n = n.next) {
                n.poType.header.release();
            }
            spriteList.count = 0;
            spriteList.head = null;
            spriteList.tail = null;
            controller.session.reset(0);

            tileLayer.spriteSheet.load();
            tileLayer.tileSet.reader.load();
            bodyPo.header.load();
            tilePo.header.load();
            uiPo.header.load();
            for (int i = 0; i < spritePoIds.length; i++) {
                poReader.getPoType(spritePoIds[i]).header.load();
            }
            controller.session.refresh();
            engine.loader.update();

            // HUD slots at screen corners and edge midpoints
            slotX[7] = 0;
            slotY[7] = 0;
            slotX[8] = GraphicsUtil.screenWidth / 2;
            slotY[8] = 0;
            slotX[9] = GraphicsUtil.screenWidth;
            slotY[9] = 0;
            slotX[10] = 0;
            slotY[10] = GraphicsUtil.screenHeight / 2;
            slotX[11] = GraphicsUtil.screenWidth / 2;
            slotY[11] = GraphicsUtil.screenHeight / 2;
            slotX[12] = GraphicsUtil.screenWidth;
            slotY[12] = GraphicsUtil.screenHeight / 2;
            slotX[13] = 0;
            slotY[13] = GraphicsUtil.screenHeight;
            slotX[14] = GraphicsUtil.screenWidth / 2;
            slotY[14] = GraphicsUtil.screenHeight;
            slotX[15] = GraphicsUtil.screenWidth;
            slotY[15] = GraphicsUtil.screenHeight;

            gridCol = 0;
            gridRow = 0;
            blockTable = null;
            layoutReady = false;

            if (tileLayer == null) {
                cellWidth = 0;
                cellHeight = 0;
                mapCols = 0;
                mapRows = 0;
                contentWidth = 0;
                contentHeight = 0;
                reachable = null;
                gridWidth = 0;
                gridHeight = 0;
            } else {
                cellWidth = tileLayer.cellWidth;
                cellHeight = tileLayer.cellHeight;
                mapCols = tileLayer.cols;
                mapRows = tileLayer.rows;
                contentWidth = tileLayer.getPixelWidth();
                contentHeight = tileLayer.getPixelHeight();
                gridWidth = tileLayer.gridWidth;
                gridHeight = tileLayer.gridHeight;
                reachable = new byte[gridWidth * gridHeight];
            }

            short spriteCount = mapPo.shortTable[0][0];
            short align = mapPo.shortTable[0][MapFields.LABEL_ALIGN];
            short anchor = mapPo.shortTable[0][MapFields.LABEL_ANCHOR];
            font = engine.getFont(mapPo.shortTable[0][MapFields.LABEL_FONT]);
            fontShiftX = BitmapFont.alignShifts[2 - (align & 3)];
            fontShiftY = BitmapFont.alignShifts[2 - (align >>> 2 & 3)];
            fontAlignX = 2 - anchor & 3;
            fontAlignY = 2 - (anchor >>> 2) & 3;

            boolean hasGridDims = mapPo.byteData[MapFields.GRID_COL] != null && mapPo.byteData[MapFields.GRID_COL].length > 0;
            short cameraKey = mapPo.shortTable[0][1];
            SpriteNode cameraNode = null;

            for (int index = 0; index < spriteCount; index++) {
                byte hoverFrame = -1;
                if (mapPo.byteData.length > MapFields.HOVER_FRAME && mapPo.byteData[MapFields.HOVER_FRAME] != null) {
                    hoverFrame = mapPo.byteData[MapFields.HOVER_FRAME][index];
                }
                if (mapPo.byteData.length > MapFields.HOVER_FRAME_ALT && mapPo.byteData[MapFields.HOVER_FRAME_ALT] != null) {
                    hoverFrame = mapPo.byteData[MapFields.HOVER_FRAME_ALT][index];
                }
                SpriteNode added = new SpriteNode(mapPo.intTable[0][index], mapPo.byteData[MapFields.SPRITE_FLAGS][index],
                        mapPo.byteData[MapFields.SPRITE_POSE][index], mapPo.byteData[MapFields.SPRITE_LAYER][index],
                        mapPo.stringTable[0][index], mapPo.stringTable[1][index], mapPo.stringTable[MapFields.SPRITE_CAPTION][index],
                        poReader.getPoType(spritePoIds[index]), mapPo.shortTable[1][index], mapPo.shortTable[MapFields.SPRITE_Y][index],
                        mapPo.shortTable[1][index] / cellWidth, mapPo.shortTable[MapFields.SPRITE_Y][index] / cellHeight,
                        hasGridDims ? mapPo.byteData[MapFields.GRID_COL][index] : 0,
                        hasGridDims ? mapPo.byteData[MapFields.GRID_ROW][index] : 0, hoverFrame, -1);
                if (index == cameraKey) {
                    cameraNode = added;
                }
                added.updateSortKey();
                spriteList.insertBetween(added, spriteList.tail, null);
            }

            changeViewMode(1);
            String desc = layer.description;
            String title = layer.name;
            bottomText = desc;
            topText = title;
            refreshLabels();
            setFocus(cameraNode);
            if (cameraNode == null) {
                moveCursor(layer.getPixelWidth() / 2, layer.getPixelHeight() / 2);
            } else {
                doSelect(-2, 0, 0);
            }
        } finally {
            releaseLock();
        }
    }

    // Draws static decorations and sprites interleaved by sort key, then the sprite names.
    private void drawSprites() {
        int spriteCount = spriteList.count;
        int decorCount = tileLayer.decorCount;
        int total = spriteCount + decorCount;
        if (total > 0) {
            ClipArea.setClipRect(viewX, viewY, viewWidth, viewHeight);
            int originX = slotX[0];
            int originY = slotY[0];
            TileLayer layer = tileLayer;
            PoTypeReader sheet = layer.spriteSheet;
            int[] decorKeys = layer.decorKeys;
            short[] decorFrames = layer.decorFrames;
            short[] decorXs = layer.decorXs;
            short[] decorYs = layer.decorYs;
            SpriteNode node = spriteList.head;
            int nodeKey = node != null ? node.sortKey : Integer.MAX_VALUE;
            int decor = 0;
            int decorKey = decorCount > 0 ? layer.decorKey(0) : Integer.MAX_VALUE;
            int drawn = 1;
            for (int i = 0; i < total; i++) {
                PoTypeReader.drawIndex = i;
                if (decorKey < nodeKey) {
                    try {
                        sheet.draw(decorFrames[decor], decorXs[decor] + originX, decorYs[decor] + originY);
                        decorKey = ++decor < decorCount ? decorKeys[decor] : Integer.MAX_VALUE;
                    } catch (Throwable e) {
                    }
                } else {
                    try {
                        if (node != null) {
                            PoTypeReader reader = node.poType.header;
                            int x = node.x + originX;
                            int y = node.y + originY;
                            if (node.underlay != -1) {
                                reader.draw(node.poType.shortData[node.underlay], x, y);
                            }
                            int pose;
                            if (useFrameMap && frameMap.length > node.pose) {
                                pose = node.pose == -1 ? -1 : frameMap[node.pose];
                            } else {
                                pose = node.pose;
                            }
                            if (pose != -1) {
                                short frame = node.poType.shortData[pose];
                                if ((node.flags & 2) != 0 && (frame & 0xe000) == 24576) {
                                    int animFrame = node.animFrame;
                                    reader.draw(frame & 0x1fff, animFrame < 0 ? 0 : animFrame, x, y);
                                } else {
                                    reader.draw(frame, x, y);
                                }
                            }
                            if (node.overlay != -1) {
                                reader.draw(node.poType.shortData[node.overlay], x, y);
                            }
                            node = node.next;
                            drawn++;
                        }
                        if (node != null) {
                            nodeKey = node.sortKey;
                        } else {
                            nodeKey = Integer.MAX_VALUE;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            for (SpriteNode n = spriteList.head; n != null; n = n.next) {
                int pose = n.pose;
                if (pose != -1) {
                    short frame = n.poType.shortData[pose];
                    int x = n.x + originX;
                    int y = n.y + originY;
                    PoTypeReader reader = n.poType.header;
                    if (font != null) {
                        int textX = x + reader.offsetX(frame) + (reader.width(frame) >>> fontShiftX);
                        int textY = y + reader.offsetY(frame) + (reader.height(frame) >>> fontShiftY);
                        font.draw(n.name, textX, textY, fontAlignX, fontAlignY);
                    }
                }
            }
        }
    }

    // ── Sprite moves ─────────────────────────────────────────────────

    public final void moveSpriteTo(int spriteId, int x, int y, int action, int duration) {
        begin();
        try {
            startSpriteMove(spriteId, x, y, action, duration);
        } finally {
            releaseLock();
        }
    }

    private void startSpriteMove(int spriteId, int x, int y, int action, int duration) {
        SpriteNode sprite = findSprite(spriteId);
        if (sprite == null) {
            return;
        }
        sprite.moveKind = (byte) action;
        sprite.moveStart = engine.time;
        sprite.moveDuration = duration;
        sprite.x = sprite.toX;
        sprite.y = sprite.toY;
        sprite.fromX = sprite.x;
        sprite.fromY = sprite.y;
        sprite.toX = x;
        sprite.toY = y;
    }

    public final void setSpriteTarget(int spriteId, int gridX, int gridY, int action, int duration) {
        begin();
        try {
            setSpriteTargetCell(spriteId, gridX, gridY, action, duration);
        } finally {
            releaseLock();
        }
    }

    private void setSpriteTargetCell(int spriteId, int gridX, int gridY, int action, int duration) {
        SpriteNode sprite = findSprite(spriteId);
        if (sprite != null) {
            int col = IoUtil.clamp(gridX, 0, gridWidth - 1);
            int row = IoUtil.clamp(gridY, 0, gridHeight - 1);
            sprite.gridCol = col;
            sprite.gridRow = row;
            startSpriteMove(spriteId, tileLayer.getCornerX(col, row), tileLayer.getCornerY(col, row), action, duration);
        }
    }

    public final void offsetSpriteTarget(int spriteId, int dx, int dy, int action, int duration) {
        begin();
        try {
            SpriteNode sprite = findSprite(spriteId);
            if (sprite != null) {
                setSpriteTargetCell(spriteId, sprite.gridCol + dx, sprite.gridRow + dy, action, duration);
            }
        } finally {
            releaseLock();
        }
    }

    // Sets the focus sprite and recomputes the distances it can reach.
    private void setFocus(SpriteNode node) {
        focusSprite = node;
        reachable = null;
        if (tileLayer == null) {
            return;
        }
        if (focusSprite != null) {
            if (tileLayer.hasGrid) {
                if (blockTable != null) {
                    int col = focusSprite.gridCol;
                    int row = focusSprite.gridRow;
                    reachCol = col;
                    reachRow = row;
                    reachable = null;
                    byte[] passability = tileLayer.passability;
                    if (passability != null) {
                        int width = gridWidth;
                        int area = width * gridHeight;
                        reachable = new byte[area];
                        int steps = 0;
                        int start = col + row * width;
                        short[] walk = new short[area];
                        walk[0] = (short) start;
                        walk[1] = -1;
                        short[] walkNext = new short[area];
                        byte[] distances = reachable;
                        neighborOffsets = new byte[] { -1, 1, (byte) -width, (byte) width, (byte) (-1 - width), (byte) (1 - width), (byte) (width - 1), (byte) (width + 1) };
                        byte fill = (byte) (start < 0 ? 0 : 127);
                        for (int i = 0; i < area; i++) {
                            distances[i] = fill;
                        }
                        if (start >= 0) {
                            // High bit marks cells occupied by visible sprites
                            for (SpriteNode s = spriteList.head; s != null; s = s.next) {
                                int occupied;
                                if ((s.flags & 1) == 0 && (occupied = s.gridCol + s.gridRow * width) >= 0) {
                                    distances[occupied] |= 0x80;
                                }
                            }
                            distances[start] &= 0x80;
                            int reached = 1;
                            int maxSteps = blockTable.length;
                            int nextCount = 0;
                            for (int waveCount = 1; reached < area && waveCount > 0 && steps <= maxSteps; waveCount = nextCount) {
                                steps++;
                                int read = 0;
                                nextCount = 0;
                                short cell;
                                while ((cell = walk[read++]) != -1) {
                                    byte exits = passability[cell];
                                    for (int dir = 0; dir < 8; dir++) {
                                        if ((exits & 1 << dir) != 0) {
                                            int neighbor = cell + neighborOffsets[dir];
                                            byte cur;
                                            if (steps < ((cur = distances[neighbor]) & 0x7f)) {
                                                int occupied = cur & 0x80;
                                                distances[neighbor] = (byte) (occupied | steps & 0x7f);
                                                reached++;
                                                if (occupied == 0) {
                                                    walkNext[nextCount++] = (short) neighbor;
                                                }
                                            }
                                        }
                                    }
                                }
                                walkNext[nextCount] = -1;
                                short[] tmp = walk;
                                walk = walkNext;
                                walkNext = tmp;
                            }
                        }
                    }
                }
            } else {
                computeReach(focusSprite.col, focusSprite.row);
            }
        }
        if (hoverSprite == focusSprite && focusSprite != null) {
            setBottomLabel(focusSprite.caption);
            setTopLabel(focusSprite.detail);
        }
    }

    private void showHoverLabels() {
        if (hoverSprite != null) {
            setBottomLabel(hoverSprite.caption);
            setTopLabel(hoverSprite.detail);
            return;
        }
        setBottomLabel(bottomText);
        setTopLabel(topText);
    }

    // Draws the reachability frame of every grid cell allowed by the walk mask.
    final void drawTileFrames() {
        WalkMask mask = walkMask;
        boolean hasTable = blockTable != null && reachable != null;
        if (tileLayer.hasGrid && hasTable) {
            int baseX = -tileLayer.scrollCol * cellWidth;
            int baseY = -tileLayer.scrollRow * cellHeight;
            short[] xCoords = tileLayer.cornerXs;
            short[] yCoords = tileLayer.cornerYs;
            int total = gridWidth * gridHeight;
            for (int i = 0; i < total; i++) {
                short pose = -1;
                int dist;
                byte frameIndex;
                if ((mask == null || mask.get(i) != 0) && ((dist = reachable[i] & 0xff) & 0x80) == 0
                        && (frameIndex = dist < blockTable.length ? blockTable[dist] : -1) != -1) {
                    pose = tileLayer.frameIds[frameIndex];
                }
                tileLayer.spriteSheet.draw(pose, baseX + xCoords[i], baseY + yCoords[i]);
            }
        }
    }

    // Breadth-first step distances from a map cell, limited by the block table size.
    private void computeReach(int col, int row) {
        reachCol = -1;
        reachRow = -1;
        reachable = null;
        byte[] passability = tileLayer.passability;
        if (passability == null) {
            return;
        }
        reachCol = col;
        reachRow = row;
        int width = mapCols;
        int area = width * mapRows;
        reachable = new byte[area];
        int steps = 0;
        int tile = col + row * width;
        short[] walk = new short[area];
        walk[0] = (short) tile;
        walk[1] = -1;
        short[] walkNext = new short[area];
        byte[] distances = reachable;
        neighborOffsets = new byte[] { -1, 1, (byte) -width, (byte) width, (byte) (-1 - width), (byte) (1 - width), (byte) (width - 1), (byte) (width + 1) };
        byte fill = (byte) (tile < 0 ? 0 : 127);
        for (int i = 0; i < area; i++) {
            distances[i] = fill;
        }
        if (tile < 0) {
            return;
        }
        distances[tile] &= 0x80;
        int reached = 1;
        int maxSteps = blockTable == null ? 127 : blockTable.length;
        int nextCount = 0;
        for (int waveCount = 1; reached < area && waveCount > 0 && steps <= maxSteps; waveCount = nextCount) {
            steps++;
            int read = 0;
            nextCount = 0;
            short cell;
            while ((cell = walk[read++]) != -1) {
                byte exits = passability[cell];
                for (int dir = 0; dir < 8; dir++) {
                    if ((exits & 1 << dir) != 0) {
                        int neighbor = cell + neighborOffsets[dir];
                        byte cur;
                        if (steps < ((cur = distances[neighbor]) & 0x7f)) {
                            int occupied = cur & 0x80;
                            distances[neighbor] = (byte) (occupied | steps & 0x7f);
                            reached++;
                            if (occupied == 0) {
                                walkNext[nextCount++] = (short) neighbor;
                            }
                        }
                    }
                }
            }
            walkNext[nextCount] = -1;
            short[] tmp = walk;
            walk = walkNext;
            walkNext = tmp;
        }
    }

    public final void restoreView(int volume) throws IOException {
        begin();
        try {
            if (viewMode != 1) {
                if (oldHandle != null && oldHandle != handle) {
                    applyHandle(oldHandle);
                } else {
                    applyHandle(null);
                    changeViewMode(1);
                }
                if (viewMode == 1) {
                    OffscreenBuffer.stale = true;
                    moveCursor(cursorX, cursorY);
                    engine.setVolume(volume);
                }
            }
            int actionId;
            synchronized (pendingLock) {
                actionId = pendingActionId;
                pendingActionId = -1;
            }
            if (actionId != -1) {
                engine.labels.runAction(actionId, true);
            }
        } finally {
            releaseLock();
        }
    }

    // ── Text input ───────────────────────────────────────────────────

    public final void showInput() {
        if (textInput.getKeyIndex() == -1) {
            textInput.selectFirstKey();
            textInput.clear();
        }
        inputActive = true;
        if (engine.menu.keyLabels != null) {
            byte keyLabelId = engine.menu.keyLabels[3];
            textInput.setText(engine.labels.getText(keyLabelId));
        }
    }

    public final void hideInput() {
        syncInputText();
        inputActive = false;
    }

    public final void clearInput() {
        textInput.clear();
        syncInputText();
    }

    public final void submitInput() {
        boolean isHandleAction = viewMode == 2 && handle != null && handle.hasTextInput;
        if (isHandleAction && textInput.getText().length() == 0) {
            return;
        }
        try {
            controller.session.send(Session.TEXT, textInput.getText());
            textInput.clear();
            syncInputText();
            if (!isHandleAction) {
                hideInput();
            }
        } catch (Throwable e) {
        }
    }

    private void syncInputText() {
        if (engine.labels.texts != null) {
            byte leftSoftKey = engine.menu.keyLabels[0];
            byte centerLabel = engine.menu.keyLabels[1];
            byte rightSoftKey = engine.menu.keyLabels[2];
            engine.labels.setLabel(leftSoftKey, textInput.getKeyLabel());
            engine.labels.setLabel(rightSoftKey, engine.menu.title);
            String displayText = textInput.getCurrentChars();
            int cursorPos = textInput.getCharPos();
            if (cursorPos != -1) {
                // '\b' and '\0' mark the character being composed
                displayText = new StringBuffer().append(displayText.substring(0, cursorPos)).append('\b').append(displayText.charAt(cursorPos)).append('\u0000').append(displayText.substring(cursorPos + 1)).toString();
            }
            engine.labels.setLabel(centerLabel, displayText);
            engine.labels.setLabel(engine.labels.inputLabelId, textInput.getText());
        }
    }

    // ── Sprite list updates ──────────────────────────────────────────

    // Replaces a sprite with a freshly loaded one and inserts it in sort-key order.
    public final void addSpriteFull(int spriteId, int flags, int pose, int hoverFrame, int animFrame, int layer, int x, int y, String name, String detail, String caption, int refType, int refId) {
        begin();
        try {
            SpriteNode existing = findSprite(spriteId);
            spriteList.remove(existing);
            int poId = engine.resourceCache.acquirePoType(refType, refId, false);
            engine.resourceCache.releasePoType(poId);
            PoType po = engine.resourceCache.getPoType(poId);
            po.header.retain();
            engine.resourceCache.decrementPoType(poId);
            po.header.load();
            engine.loader.update();
            SpriteNode node = new SpriteNode(spriteId, flags, pose, layer, name, detail, caption, po, x, y, x / cellWidth, y / cellHeight, 0, 0, hoverFrame, animFrame);
            node.updateSortKey();
            SpriteNode prev = null;
            SpriteNode next = null;
            int sortKey = node.sortKey;
            SpriteNode n;
            for (n = spriteList.head; n != null; n = n.next) {
                if (n.sortKey >= sortKey) {
                    prev = n.prev;
                    next = n;
                    break;
                }
            }
            if (n == null) {
                prev = spriteList.tail;
            }
            spriteList.insertBetween(node, prev, next);
            if (cursorX == node.x && cursorY == node.y) {
                updateHover();
            }
        } finally {
            releaseLock();
        }
    }

    // Marks sprites for removal once their current animation ends.
    public final void markSpritesRemoved(int[] ids) {
        begin();
        try {
            for (int i = 0; i < ids.length; i++) {
                SpriteNode s = findSprite(ids[i]);
                if (s != null) {
                    s.removePending = true;
                }
            }
        } finally {
            releaseLock();
        }
    }

    // ── Pointer input ────────────────────────────────────────────────

    private boolean handleSoftKeys(int x, int y) {
        if (IoUtil.rectContains(x, y, engine.softKeys, 0)) {
            engine.setFlags(4096);
            return true;
        }
        if (IoUtil.rectContains(x, y, engine.softKeys, 4)) {
            engine.setFlags(8192);
            return true;
        }
        return false;
    }

    private boolean inCenterKeyRect(int x, int y) {
        short left = engine.softKeys[2];
        short right = engine.softKeys[4];
        short top = engine.softKeys[1];
        short bottom = engine.softKeys[3];
        return (x >= left & x < right) && y >= top && y < bottom;
    }

    public final boolean handlePointer(int x, int y) {
        if (viewMode == 1) {
            if (handleSoftKeys(x, y)) {
                return true;
            }
            int right = viewX + viewWidth;
            int bottom = viewY + viewHeight;
            if (x >= viewX && x < right && y >= viewY && y < bottom) {
                int worldX = x - viewX + camPixelX;
                int worldY = y - viewY + camPixelY;
                int buttons = engine.pointerFlags;
                if ((buttons & 0x7c000) != 0) {
                    if (tileLayer.hasGrid) {
                        int hit = tileLayer.findNearest(worldX, worldY, -1, -1);
                        if (hit != -1) {
                            if (hitIndex == hit) {
                                if ((buttons & 0x4000) != 0 && engine.softKeyIds != null && engine.softKeyIds.length >= 3) {
                                    short handler = engine.softKeyIds[2];
                                    try {
                                        engine.labels.runAction(handler, true);
                                    } catch (Throwable e) {
                                    }
                                }
                            } else {
                                moveToGrid(hit % tileLayer.gridWidth, hit / tileLayer.gridWidth, 1, 333);
                            }
                        }
                    } else {
                        int cellX = worldX / cellWidth;
                        int cellY = worldY / cellHeight;
                        if (cursorCol == cellX && cursorRow == cellY) {
                            if ((buttons & 0x4000) != 0 && engine.softKeyIds != null && engine.softKeyIds.length >= 3) {
                                short handler = engine.softKeyIds[2];
                                try {
                                    engine.labels.runAction(handler, true);
                                } catch (Throwable e) {
                                }
                            }
                        } else {
                            jumpToCell(cellX, cellY, 1, 333);
                        }
                    }
                }
                return true;
            }
            if (inCenterKeyRect(x, y) && engine.softKeyIds != null && engine.softKeyIds.length >= 4) {
                short handler = engine.softKeyIds[3];
                try {
                    engine.labels.runAction(handler, true);
                } catch (Throwable e) {
                }
            }
        } else if (viewMode == 2) {
            Handle h = handle;
            if (h == null) {
                return false;
            }
            if (handleSoftKeys(x, y)) {
                return true;
            }
            if (inCenterKeyRect(x, y) && engine.softKeyIds != null && engine.softKeyIds.length >= 5) {
                short handlerTarget = engine.softKeyIds[3];
                short handlerAction = engine.softKeyIds[4];
                if ((handlerTarget & 0x4000) != 0 && h.id == (handlerTarget & 0x3fff)) {
                    try {
                        if (handlerAction != -1) {
                            engine.labels.runAction(handlerAction, true);
                            return true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            if (h.pointerPressed(x, y)) {
                return true;
            }
        }
        return false;
    }

    public final void appendText(String text) {
        try {
            textInput.append(text);
        } catch (Exception e) {
        }
    }

    public final void appendSelectedText() {
        try {
            appendText(handle.poType.stringTable[HandleFields.OPTION_TEXT][handle.selectedIndex]);
        } catch (Exception e) {
        }
    }
}
