import javax.microedition.lcdui.Graphics;

/**
 * The board of a level: the camera over its rows, painting and the level's outcome. Despite the
 * name it checks no purchase: isRequired tells GameCanvas2 that the level just played was won, so
 * the story splash of event 11 follows levels x3 and x9.
 */
public final class PurchaseCheck {
    /** Where the camera should be: the world y at the top of the view. */
    public static int scrollY;
    /** The outcome waits for GameCanvas to show it. */
    public static boolean resultPending;
    /** 0 while the level runs, 1 won, 2 lost */
    static int result;
    private static boolean perfect;
    /** ms left of the bomb's flash */
    static int flash;

    public static void init() {
        reset();
    }

    public static void reset() {
        result = 0;
        resultPending = false;
        flash = 0;
    }

    public static void scrollTo(int y) {
        scrollY = y;
    }

    public static int getScreenY(int y) {
        return y - Scene.viewY;
    }

    static void finish(boolean won) {
        result = won ? 1 : 2;
        resultPending = true;
        perfect = won && GameState.lives == GameState.maxLives();
    }

    public static boolean isLevelWon() {
        return resultPending && result == 1;
    }

    public static boolean isLevelLost() {
        return resultPending && result == 2;
    }

    /** A level won without losing a life gets fireworks. */
    public static boolean shouldCelebrate() {
        return perfect;
    }

    public static boolean isRequired() {
        return result == 1;
    }

    /** Keeps the cursor in sight (unless lockScroll), inside the map, and eases the view there. */
    public static void update(int ms) {
        int viewH = GameCanvas.screenHeight - GameState.panelHeight;
        if (!GameState.lockScroll) {
            scrollY = Math.min(scrollY, GameState.cursorY - 54);
            scrollY = Math.max(scrollY, GameState.cursorY + 54 - viewH);
        }
        scrollY = Math.max(0, Math.min(scrollY, LevelMap.rowCount * 36 - viewH));
        int d = scrollY - Scene.viewY;
        int step = d * Math.min(ms, 150) / 150;
        Scene.viewY += step != 0 ? step : d;
        flash -= ms;
    }

    public static void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameState.panelY;
        int top = Scene.viewY;
        g.setClip(0, 0, w, h);
        g.setColor(0x102010);
        g.fillRect(0, 0, w, h);
        int goal = LevelMap.goalRow();
        for (int r = Math.max(0, top / 36); r < LevelMap.rowCount && r * 36 - top < h; r++) {
            int y = r * 36 - top;
            g.setColor(r == 0 ? 0x6a4a2a : r >= goal ? 0x707888 : (r & 1) == 0 ? 0x3c6e32 : 0x447a38);
            g.fillRect(0, y, w, 36);
            for (int c = 0; c < 6; c++) {
                if (LevelMap.isRock(c, r)) {
                    g.setColor(0x8a8a80);
                    g.fillArc(c * 40 + 8 - Scene.viewX, y + 6, 24, 24, 0, 360);
                }
            }
            g.setColor(0x2a5a22);
            g.drawLine(0, y, w, y);
        }
        g.setColor(0xff3030);
        g.fillRect(0, goal * 36 - top - 1, w, 3);
        for (int i = 0; i < UnitPool.count; i++) {
            Scene.units[i].paint(g);
        }
        if (Waves.current != null) {
            Waves.current.paint(g);
        }
        int y = getScreenY(GameState.cursorY - 18);
        int x = Controls.column * 40 - Scene.viewX;
        g.setColor(LevelMap.canBuild(Controls.column, GameState.cursorY / 36) ? 0xffff00 : 0xff4040);
        g.drawRect(x + 1, y + 1, 37, 33);
        g.drawRect(x + 2, y + 2, 35, 31);
        if (flash > 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h * flash / 400);
        }
        g.setClip(0, 0, w, GameCanvas.screenHeight);
    }
}
