/**
 * Carries one node's state: id and flags, pose and frame indices, three strings, a PoType, pixel
 * and grid coordinates, move timing and endpoints, overlay indices, tint and a byte path. The prev
 * and next links belong to the NodeList holding the node. NodeList.reposition calls updateSortKey,
 * which derives sortKey from x and y and which the list order relies on.
 */
public final class SpriteNode {
    int id;
    int flags;
    int pose;
    int animFrame;
    int hoverFrame;
    int layer;
    String name;
    String detail;
    String caption;
    PoType poType;
    int x;
    int y;
    int col;
    int row;
    int gridCol;
    int gridRow;
    /**
     * Only valid after updateSortKey has run; neither constructor sets it, so it stays 0 until
     * then.
     */
    int sortKey;
    int moveKind;
    int moveStart;
    int moveDuration;
    int fromX;
    int fromY;
    int toX;
    int toY;
    int underlay;
    int overlay;
    int stepDuration;
    int tint;
    byte[] path;
    boolean animating;
    boolean removePending;
    /**
     * Set by NodeList.insertBetween and cleared to null by NodeList.remove.
     */
    SpriteNode prev;
    SpriteNode next;

    public SpriteNode() {
        // animFrame, hoverFrame, underlay and overlay start at -1 in both constructors.
        this.animFrame = -1;
        this.hoverFrame = -1;
        this.underlay = -1;
        this.overlay = -1;
        this.stepDuration = 0;
    }

    public SpriteNode(
            int id,
            int flags,
            int pose,
            int layer,
            String name,
            String detail,
            String caption,
            PoType poType,
            int x,
            int y,
            int col,
            int row,
            int gridCol,
            int gridRow,
            int hoverFrame,
            int animFrame) {
        this.animFrame = -1;
        this.hoverFrame = -1;
        this.underlay = -1;
        this.overlay = -1;
        this.stepDuration = 0;
        this.id = id;
        this.flags = flags;
        this.pose = pose;
        this.layer = layer;
        this.name = name;
        this.detail = detail;
        this.caption = caption;
        this.poType = poType;
        this.x = x;
        this.y = y;
        this.col = col;
        this.row = row;
        this.gridCol = gridCol;
        this.gridRow = gridRow;
        // The move's start and end both begin at the position.
        this.fromX = this.x;
        this.toX = this.x;
        this.fromY = this.y;
        this.toY = this.y;
        // These overwrite the -1 defaults set above with the caller's values.
        this.animFrame = animFrame;
        this.hoverFrame = hoverFrame;
    }

    // Orders by row first, then by descending column.
    final void updateSortKey() {
        // Row in the high 16 bits, reversed column below, e.g. y 2, x 10: 65536 - 10 +
        // 131072 = 196598. x above 65536 borrows from the row part.
        this.sortKey = 65535 - this.x + 1 + (this.y << 16);
    }
}
