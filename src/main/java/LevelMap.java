/**
 * The map of a level: rows of 36 px, six columns of 40 px, world y growing downwards. Enemies
 * enter at row 0 and walk down to the goal line; the bottom startRow rows are the base, where
 * nothing is built. Rocks block building on a few cells.
 */
public final class LevelMap {
    public static int rowCount;
    public static int startRow;
    /** The level the map was built for, -1 when none is (the next entry rebuilds it). */
    public static int playedStage = -1;
    private static byte[] rocks;

    public static void load(int level) {
        playedStage = level;
        rowCount = 8 + level % 10 / 2 + level / 10;
        startRow = level / 20;
        rocks = new byte[rowCount * 6];
        for (int r = 2; r < rowCount - 1 - startRow; r++) {
            if ((r + level) % 3 == 0) {
                rocks[r * 6 + (r * 5 + level) % 6] = 1;
            }
        }
    }

    /** The same map again, for a replay. */
    public static void restart() {
        load(GameState.level);
    }

    public static void unload() {
        rocks = null;
    }

    public static void reset() {
        playedStage = -1;
    }

    /** The row of the goal line: an enemy that reaches it costs a life. */
    static int goalRow() {
        return rowCount - startRow;
    }

    static boolean isRock(int col, int row) {
        return rocks[row * 6 + col] != 0;
    }

    static boolean canBuild(int col, int row) {
        return row > 0 && row < goalRow() && !isRock(col, row) && UnitPool.at(col, row) == null;
    }
}
