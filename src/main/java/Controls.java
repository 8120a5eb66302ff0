/**
 * The player's build controls in a level: the cursor column (its row is GameState.cursorY) and
 * the unit type picked in the HUD. Off while a level intro plays.
 */
public final class Controls {
    public static boolean enabled = true;
    static int column;
    static int slot = 3;

    public static void reset() {
        enabled = true;
        column = 2;
    }

    /** 2/8 and 4/6 move the cursor a cell, 1 and 3 pick the previous or next unlocked unit. */
    static void move(int action) {
        int row = GameState.cursorY / 36;
        if (action == 50 && row > 1) {
            GameState.cursorY -= 36;
        } else if (action == 56 && row < LevelMap.goalRow() - 1) {
            GameState.cursorY += 36;
        } else if (action == 52 && column > 0) {
            column--;
        } else if (action == 54 && column < 5) {
            column++;
        } else if (action == 49 || action == 51) {
            do {
                slot = (slot + (action == 51 ? 1 : 7)) % 8;
            } while (!GameState.unlocked[slot]);
        }
    }
}
