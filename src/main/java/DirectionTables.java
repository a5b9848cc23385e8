/**
 * Shared tuning values plus eight direction offsets, paired by index: four axis steps, then four
 * diagonals.
 */
public final class DirectionTables {
  public static int multiTapTimeout = 750;
  
  public static final int[] dxOffsets = { -1, 1, 0, 0, -1, 1, -1, 1 };
  
  public static final int[] dyOffsets = { 0, 0, -1, 1, -1, -1, 1, 1 };
  
  public static int initialCount;
  
  static {
    int[] oppositeDirections = { 1, 0, 3, 2, 7, 6, 5, 4 };
    initialCount = 50;
  }
}
