/**
 * The wrapped lines of a text.
 */
public final class FontInfo {
    public String text;
    public int lineCount;
    public short[] lineStarts;
    public short[] lineEnds;
}
