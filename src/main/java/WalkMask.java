/**
 * One bit per grid cell, lowest bit of each byte first; a set bit marks a cell the server allows.
 */
public final class WalkMask {
    byte[] bits;

    public final int get(int index) {
        // Index 10 reads byte 1, bit 2. The & 1 discards the sign bits that the byte carries into
        // the shift.
        return bits[index >> 3] >> (index & 7) & 1;
    }
}
