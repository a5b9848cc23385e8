/**
 * Strings stored once in a shared buffer, with parallel arrays of start, end and packed flags per
 * entry.
 */
public final class StringTable {
    private StringBuffer text;
    int count;
    short[] offsets;
    short[] ends;
    int[] flags;

    public StringTable() {
        super();
        this.text = new StringBuffer();
    }

    // Stores each distinct string once in a shared buffer and records its start and end offsets.
    public final void addString(final String str, final int x, final int y, final int rowAlignment, final int fontSize, final int f4) {
        int offset;
        if (str == null) {
            offset = -1;
        } else {
            // A string already present anywhere in the buffer, even inside a longer one, is reused
            // rather than appended.
            int i = this.text.toString().indexOf(str);
            if (i == -1) {
                i = this.text.length();
                this.text.append(str);
            }
            // Offsets are kept as unsigned shorts; a string ending past 65535 cannot fit and is
            // stored as -1, which reads back as an empty string.
            offset = ((i + str.length() > 65535) ? -1 : i);
        }
        final int start = offset;
        final int end = ((offset == -1) ? -1 : (start + str.length()));
        this.offsets = IoUtil.appendShort(start, this.offsets, this.count, 256);
        this.ends = IoUtil.appendShort(end, this.ends, this.count, 256);
        this.flags = IoUtil.appendInt(packFlags(x, y, rowAlignment, fontSize, f4), this.flags, this.count, 256);
        ++this.count;
    }

    public static int packFlags(final int x, final int y, final int rowAlignment, final int fontSize, final int f4) {
        // Bits 0-15 x, 16-19 y, 20-23 rowAlignment, 24-25 fontSize, 26-27 f4; extra high bits of
        // each field are dropped.
        return (x & 0xFFFF) | ((y << 16) & 0xF0000) | ((rowAlignment << 20) & 0xF00000) | ((fontSize << 24) & 0x3000000) | ((f4 << 26) & 0xC000000);
    }

    public final String getString(final int index) {
        if (this.offsets[index] == -1) {
            return "";
        }
        return this.text.toString().substring(this.offsets[index] & 0xFFFF, this.ends[index] & 0xFFFF);
    }
}
