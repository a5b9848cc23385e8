/**
 * Key codes found for left, up (top), right, down (bottom), fire, the soft keys and OK; 0 while
 * not found.
 */
public final class Bounds {
    int left;
    int top;
    int right;
    int bottom;
    int fireKey;
    int leftSoftKey;
    int rightSoftKey;
    int okKey;
}
