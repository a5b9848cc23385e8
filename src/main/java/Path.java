/**
 * Reads a sprite's walk path. Layout: byte 0 the step count, 1-2 the start cell, 3-4 the end cell
 * relative to the start, 5 the steps done, 6-7 the current cell, then one direction index
 * (DirectionTables) per step.
 */
public final class Path {
    /**
     * Header bytes are masked with 0xff, so each reads 0-255.
     */
    public static int length(byte[] data) {
        return data[0] & 0xff;
    }

    public static int position(byte[] data) {
        return data[5] & 0xff;
    }

    public static int x(byte[] data) {
        return data[6] & 0xff;
    }

    public static int y(byte[] data) {
        return data[7] & 0xff;
    }

    /**
     * Steps begin after the 8 header bytes and are read signed.
     */
    public static int step(byte[] data, int index) {
        return data[8 + index];
    }
}
