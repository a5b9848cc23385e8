/**
 * Table indices of a map's root po type. byteData[0] holds the sheet (0), tile type (1), body,
 * tile and interface set (2-4) children, byteData[1] each sprite's po type child; shortTable[0]
 * holds the sprite count (0) and camera sprite (1), shortTable[1] the sprite x; intTable[0] the
 * sprite ids; stringTable[0] and [1] the sprite names and details.
 */
public final class MapFields {
    /**
     * Follow the sheet (0) and tile type (1) entries of byteData[0].
     */
    public static final int BODY_SET = 2;
    public static final int TILE_SET = 3;
    public static final int UI_SET = 4;

    // shortTable[0]
    public static final int EDGE_HOVER = 2;
    public static final int LABEL_ALIGN = 3;
    public static final int LABEL_ANCHOR = 4;
    public static final int LABEL_FONT = 5;

    // byteData, one entry per sprite
    public static final int SPRITE_FLAGS = 2;
    public static final int SPRITE_POSE = 3;
    public static final int SPRITE_LAYER = 4;
    public static final int GRID_COL = 5;
    public static final int GRID_ROW = 6;
    public static final int HOVER_FRAME = 7;
    public static final int HOVER_FRAME_ALT = 8;

    /**
     * SPRITE_Y and SPRITE_CAPTION share the value 2 but index different tables, so neither can
     * stand in for the other.
     */
    public static final int SPRITE_Y = 2;
    public static final int SPRITE_CAPTION = 2;
}
