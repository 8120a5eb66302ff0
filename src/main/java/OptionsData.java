import javax.microedition.lcdui.Graphics;

/**
 * The screen over the board when a level ends (GameCanvas stage 2). GameCanvas sets screen
 * (0 won, 1 lost) and, for a win, result before open(). update answers the event the choice
 * leads to: 14 the next level (GameCanvas2.onCommand(14) starts the group's progress level),
 * 16 back to the level choice, 15 after the last level (GameCanvas2 shows its ending story first).
 * Retry, offered when lost, restarts the level in place and answers 0.
 */
public final class OptionsData {
    /** -1 none, 0 won, 1 lost. */
    public static int screen = -1;
    /** 1 when the level won was its group's progress level, so the progress moves on. */
    public static int result;
    /** What open() shows: 0 won, 1 lost. */
    public static int outcome;
    /** 0 opening, 1 choosing, 5 left for the menus. */
    public static int status;
    /** Upgrade points left to spend in the shop, for modes 0, 1 and 2. */
    public static int remainingA;
    public static int remainingB;
    public static int remainingC;

    private static final int OPEN_MS = 300;

    private static String[] labels;
    /** The event of each entry, 0 for the retry. */
    private static int[] events;
    private static int selection;
    /** The entry chosen, -1 while none. */
    private static int chosen;
    private static int timer;
    private static boolean pointGained;

    public static int getLoadSteps() {
        return 1;
    }

    /** A level being loaded starts without an end screen. */
    public static void loadStep(int step) {
        screen = -1;
        status = 0;
        result = 0;
    }

    public static void release() {
        labels = null;
        events = null;
    }

    /**
     * Shows the screen for the level just ended. A win marks the level cleared (its first clear
     * gives an upgrade point) and moves the group's progress on when result is 1.
     */
    public static void open() {
        outcome = screen;
        status = 0;
        timer = 0;
        selection = 0;
        chosen = -1;
        pointGained = false;
        int level = GameState.level;
        if (outcome == 0) {
            boolean[] cleared = MenuPanel.cleared();
            if (!cleared[level]) {
                cleared[level] = true;
                addPoints(1);
                pointGained = true;
            }
            int[] progress = MenuPanel.progress();
            if (result == 1 && progress[GameCanvas2.selectedIndex] < 9) {
                progress[GameCanvas2.selectedIndex]++;
            }
            if (level == 39) {
                labels = new String[] {"\u7ee7\u7eed"};
                events = new int[] {15};
            } else if (level % 10 == 9) {
                labels = new String[] {"\u8fd4\u56de"};
                events = new int[] {16};
            } else {
                labels = new String[] {"\u4e0b\u4e00\u5173", "\u8fd4\u56de"};
                events = new int[] {14, 16};
            }
        } else {
            labels = new String[] {"\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de"};
            events = new int[] {0, 16};
        }
        // GameCanvas2 picks the screen's track again (updateMusic): the outcome's tune
        GameCanvas.subState = 2;
    }

    public static void setSoftKeys() {
        Platform.setSoftKey(1, 1);
    }

    public static int update(int ms) {
        timer += ms;
        if (status == 0 && timer >= OPEN_MS) {
            status = 1;
        }
        if (chosen < 0) {
            return 0;
        }
        int event = events[chosen];
        chosen = -1;
        if (event == 0) {
            GameCanvas.instance.restartLevel();
            // and the level's music again
            GameCanvas.subState = 2;
            return 0;
        }
        status = 5;
        return event;
    }

    /** Up/left and down/right move, fire or the OK soft key (command 1) chooses. */
    public static void keyEvent(int key, int up) {
        if (status != 1) {
            return;
        }
        int action = Platform.translateKey(key);
        if (up == 0 && (action == 50 || action == 52)) {
            selection = (selection + labels.length - 1) % labels.length;
        } else if (up == 0 && (action == 56 || action == 54)) {
            selection = (selection + 1) % labels.length;
        } else if (up == 0 && action == 53 || up == 3 && key == 1) {
            chosen = selection;
        }
    }

    /** A box that drops in from the top: the outcome, the level, the points and the entries. */
    public static void paint(Graphics g) {
        Font2 font = GameCanvas.fontText;
        int lineH = font.getHeight();
        int w = GameCanvas.screenWidth;
        int boxW = w * 3 / 4;
        int boxH = lineH * (3 + labels.length) + 24;
        int x = (w - boxW) >> 1;
        int y = (GameCanvas.screenHeight - boxH) >> 1;
        if (status == 0) {
            y -= (y + boxH) * (OPEN_MS - Math.min(timer, OPEN_MS)) / OPEN_MS;
        }
        g.setColor(outcome == 0 ? 0x203858 : 0x502020);
        g.fillRect(x, y, boxW, boxH);
        SoundPlayer.drawFrame(g, x, y, boxW, boxH);

        int cx = w >> 1;
        int ty = y + 8;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        g.setColor(0xFFE080);
        font.drawString(g, outcome == 0 ? "\u8fc7\u5173" : "\u5931\u8d25", cx, ty, anchor);
        ty += lineH;
        int level = GameState.level;
        g.setColor(0xFFFFFF);
        font.drawString(g, "\u7b2c" + (level / 10 + 1) + "\u7ae0 \u7b2c" + (level % 10 + 1) + "\u5173", cx, ty, anchor);
        ty += lineH;
        font.drawString(g, "\u5347\u7ea7\u70b9\u6570 " + addPoints(0) + (pointGained ? " (+1)" : ""), cx, ty, anchor);
        ty += lineH + 8;
        for (int i = 0; i < labels.length; i++) {
            if (i == selection) {
                g.setColor(0xFFC040);
                g.fillRect(x + 8, ty, boxW - 16, lineH);
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }
            font.drawString(g, labels[i], cx, ty, anchor);
            ty += lineH;
        }
    }

    /** Adds n upgrade points in the current mode and answers how many it has. */
    static int addPoints(int n) {
        int mode = GameCanvas.getMode();
        if (mode == 1) {
            return remainingB += n;
        }
        if (mode == 2) {
            return remainingC += n;
        }
        return remainingA += n;
    }
}
