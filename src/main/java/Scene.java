/**
 * The units on the board and the view onto it. PurchaseCheck.scrollY is where the camera should
 * be; the view eases there, so board, units and enemies all draw relative to viewX/viewY.
 */
public final class Scene {
    /** The built units; the first UnitPool.count are on the board. */
    public static UnitPool[] units = new UnitPool[96];
    static int viewX;
    static int viewY;

    /** Puts the view at (x, y) moved by (dx, dy); it then eases to the camera. */
    public static void setView(int x, int y, int dx, int dy) {
        viewX = x + dx;
        viewY = y + dy;
    }

    /** Takes every unit off the board. */
    public static void reset() {
        UnitPool.count = 0;
    }
}
