/**
 * Plain holder of a font name, size and per-glyph width and offset tables.
 */
public final class FontInfo {
    public String name;
    public int size;
    public short[] widths;
    public short[] offsets;
}
