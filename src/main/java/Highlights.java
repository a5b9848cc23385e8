/**
 * Counters drawn by MainCanvas as thin bars over the screen; each count is the bar's maximum and
 * element 0 of its values array the part done. Green follows the bytes of the message being read.
 */
public final class Highlights {
    public static int greenCount;
    /**
     * One element, so a reader updates the part done in place, as Loader passes greenValues to
     * IoUtil.readFully.
     */
    public static int[] greenValues = new int[1];
    public static int yellowCount;
    public static int[] yellowValues = new int[1];
    public static int magentaCount;
    public static int[] magentaValues = new int[1];
}
