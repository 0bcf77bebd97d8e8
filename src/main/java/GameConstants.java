/**
 * Holds a shared cell size of 24 and its half, set once at class load to 12; changing cellSize
 * later does not update halfCellSize.
 */
public final class GameConstants {
    public static int cellSize = 24;
    public static int halfCellSize = cellSize / 2;
}
