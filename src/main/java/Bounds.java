/**
 * Plain holder of edge, offset and step values.
 */
public final class Bounds {
    int left;
    int top;
    int right;
    int bottom;
    int offsetX;
    int offsetY;
    int stepX;
    int stepY;
}
