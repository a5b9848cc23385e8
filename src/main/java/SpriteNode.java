/**
 * Node of a doubly linked NodeList kept in sortKey order; prev and next belong to that list.
 */
public final class SpriteNode {
    int kind;
    int srcX;
    int srcY;
    int baseline;
    int advance;
    int flags;
    String text;
    String fontName;
    String altText;
    PoType poType;
    int frameX;
    int frameY;
    int frameWidth;
    int frameHeight;
    int offsetX;
    int offsetY;
    int sortKey;
    int bulletIndex;
    int weight;
    int spacing;
    int anchorX;
    int anchorY;
    int cursorX;
    int cursorY;
    int paletteIndex;
    int colorIndex;
    int refCount;
    byte[] data;
    boolean visible;
    boolean dirty;
    SpriteNode prev;
    SpriteNode next;

    public SpriteNode() {
        // -1 in these fields means not set.
        this.baseline = -1;
        this.advance = -1;
        this.paletteIndex = -1;
        this.colorIndex = -1;
        this.refCount = 0;
    }

    public SpriteNode(
            int kind,
            int srcX,
            int srcY,
            int flags,
            String text,
            String fontName,
            String altText,
            PoType poType,
            int frameX,
            int frameY,
            int frameWidth,
            int frameHeight,
            int offsetX,
            int offsetY,
            int advance,
            int baseline) {
        this.baseline = -1;
        this.advance = -1;
        this.paletteIndex = -1;
        this.colorIndex = -1;
        this.refCount = 0;
        this.kind = kind;
        this.srcX = srcX;
        this.srcY = srcY;
        this.flags = flags;
        this.text = text;
        this.fontName = fontName;
        this.altText = altText;
        this.poType = poType;
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Anchor and cursor both start at the frame position.
        this.anchorX = this.frameX;
        this.cursorX = this.frameX;
        this.anchorY = this.frameY;
        this.cursorY = this.frameY;
        this.baseline = baseline;
        this.advance = advance;
    }

    // Orders by row first, then by descending column.
    final void updateSortKey() {
        // Row in the high 16 bits, reversed column below, e.g. frameY 2, frameX 10: 65536 - 10 +
        // 131072 = 196598. frameX above 65536 borrows from the row part.
        this.sortKey = 65535 - this.frameX + 1 + (this.frameY << 16);
    }
}
