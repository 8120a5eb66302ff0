import javax.microedition.lcdui.Graphics;

/**
 * The level select (screen 41): the four groups of ten levels with the current mode's progress.
 * Its cursor is GameCanvas2.selectedIndex. A group is open once the last level of the group before
 * it is cleared, or when it has progress already. update answers 6 when an open group is chosen
 * (on to its level choice, screen 43) and 24 for back (the right soft key); otherwise 0.
 */
public final class MenuPanel {
    private Font2 font;
    private int result;

    /** The progress entries of the current mode: the highest open level of each group. */
    static int[] progress() {
        int mode = GameCanvas.getMode();
        return mode == 1 ? GameCanvas2.mode1Progress : mode == 2 ? GameCanvas2.mode2Progress : GameCanvas2.mode0Progress;
    }

    /** The cleared flags of the current mode, one per level 0..39. */
    static boolean[] cleared() {
        int mode = GameCanvas.getMode();
        return mode == 1 ? GameCanvas2.mode1Cleared : mode == 2 ? GameCanvas2.mode2Cleared : GameCanvas2.mode0Cleared;
    }

    private static boolean isOpen(int group) {
        return group == 0 || progress()[group] > 0 || cleared()[group * 10 - 1];
    }

    /** The panel draws with the game's text font; both load steps only pick it up. */
    public final void load() {
        this.font = GameCanvas.fontText;
    }

    public final void release() {
        this.font = null;
    }

    public final void show() {
        this.result = 0;
    }

    public final int update(int ms) {
        int r = this.result;
        this.result = 0;
        return r;
    }

    public final void handleKey(int key, int kind) {
        int action = Platform.translateKey(key);
        if (kind == 0 && (action == 50 || action == 52)) {
            GameCanvas2.selectedIndex = (GameCanvas2.selectedIndex + 3) % 4;
        } else if (kind == 0 && (action == 56 || action == 54)) {
            GameCanvas2.selectedIndex = (GameCanvas2.selectedIndex + 1) % 4;
        } else if (kind == 0 && (action == 53 || key == -6) || kind == 3 && Platform.getEventKind(key) == 0) {
            if (isOpen(GameCanvas2.selectedIndex)) {
                GameCanvas2.savedIndex = GameCanvas2.selectedIndex;
                this.result = 6;
            }
        } else if (kind == 0 && key == -7) {
            this.result = 24;
        }
    }

    public final void paint(Graphics g) {
        int w = Platform.getScreenWidth();
        g.setColor(0x101828);
        g.fillRect(0, 0, w, Platform.getScreenHeight());
        g.setColor(0xFFE080);
        this.font.drawString(g, "\u9009\u62e9\u7ae0\u8282", w >> 1, 12, Graphics.TOP | Graphics.HCENTER);
        boolean[] cleared = cleared();
        int boxH = 56;
        for (int i = 0; i < 4; i++) {
            int y = 44 + i * (boxH + 8);
            boolean open = isOpen(i);
            int count = 0;
            for (int l = i * 10; l < i * 10 + 10; l++) {
                if (cleared[l]) {
                    count++;
                }
            }
            g.setColor(i == GameCanvas2.selectedIndex ? 0x6A4A10 : 0x2A3040);
            g.fillRect(20, y, w - 40, boxH);
            SoundPlayer.drawFrame(g, 20, y, w - 40, boxH);
            g.setColor(open ? 0xFFFFFF : 0x808080);
            this.font.drawString(g, "\u7b2c" + (i + 1) + "\u7ae0", 32, y + 8, Graphics.TOP | Graphics.LEFT);
            this.font.drawString(g, open ? "\u5df2\u901a\u5173 " + count + "/10" : "\u672a\u5f00\u542f",
                    w - 32, y + boxH - 8, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
