/**
 * Tile types of a map: byteData[0] of the po type maps each tile id to its type.
 */
public final class TileSet {
    byte[] typeMap;
    PoTypeReader reader;

    public TileSet(PoType poType) {
        // The po type's array is used as it is; a tile id indexes it directly.
        this.typeMap = poType.byteData[0];
        this.reader = poType.header;
    }
}
