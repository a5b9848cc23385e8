/*
 * Builds one PoType from a stream. A header is read through PoTypeReader, then a flags byte, then
 * up to five optional tables in fixed order, each present only when its bit is set. Each table
 * count is a single signed byte, so a stored count from 0x80 up reads as negative and creating the
 * array throws NegativeArraySizeException. Any Throwable raised while reading is passed to
 * sneakyThrow and leaves the constructor unchanged, so callers receive the original IOException
 * even though none is declared.
 */
import java.io.DataInputStream;

public final class PoType {
    public int index;
    public PoTypeReader header;
    public short[] shortData;
    public byte[][] byteData;
    public short[][] shortTable;
    public int[][] intTable;
    public String[][] stringTable;

    public PoType(final Engine engine, final int index, final DataInputStream stream) {
        try {
            this.index = index;
            this.header = new PoTypeReader(this, stream, engine);
            // Each flag bit announces an optional table that follows in the stream.
            final byte flags = stream.readByte();
            if ((flags & 0x1) != 0x0) {
                this.shortData = IoUtil.readShortArrayPrefixed(stream);
            }
            if ((flags & 0x2) != 0x0) {
                this.byteData = new byte[stream.readByte()][];
                for (int i = 0; i < this.byteData.length; i++) {
                    this.byteData[i] = IoUtil.readShortPrefixedBytes(stream);
                }
            }
            if ((flags & 0x4) != 0x0) {
                this.shortTable = new short[stream.readByte()][];
                for (int i = 0; i < this.shortTable.length; i++) {
                    this.shortTable[i] = IoUtil.readShortArrayPrefixed(stream);
                }
            }
            if ((flags & 0x8) != 0x0) {
                this.intTable = new int[stream.readByte()][];
                for (int i = 0; i < this.intTable.length; i++) {
                    this.intTable[i] = IoUtil.readIntArrayPrefixed(stream);
                }
            }
            if ((flags & 0x10) != 0x0) {
                this.stringTable = new String[stream.readByte()][];
                for (int i = 0; i < this.stringTable.length; i++) {
                    this.stringTable[i] = IoUtil.readUtfArrayPrefixed(stream);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw keyword only lets this statement end
            // the catch block.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at run time and the original Throwable
        // propagates as it is.
        throw (T) thrown;
    }
}
