import javax.microedition.lcdui.Graphics;

/**
 * The level choice (screen 43, page 1) and the upgrade shop (screen 44, page 0) of the group
 * GameCanvas2.selectedIndex in the current mode. update answers:
 * 9 a level was chosen: GameCanvas2.currentValue and GameState.level are set, and the event starts
 * it (GameCanvas2.onCommand(9) decides on the group's story first);
 * 7 an upgrade was bought: one of the eight unit types (unlocked in GameCanvas.unlockedUnits...)
 * went up a level (GameCanvas2.mode0Records..mode2Records, at most 3) for one upgrade point (OptionsData), and
 * GameCanvas2 has gameState.applyPurchase() apply the levels;
 * -3 back (the right soft key); 0 otherwise.
 */
public final class ShopPanel {
    private static final int MAX_LEVEL = 3;

    private Font2 font;
    private byte page;
    private int cursor;
    private int result;

    /** The unit levels bought in the current mode. */
    static byte[] levels() {
        int mode = GameCanvas.getMode();
        return mode == 1 ? GameCanvas2.mode1Records : mode == 2 ? GameCanvas2.mode2Records : GameCanvas2.mode0Records;
    }

    /** The unit types unlocked in the current mode. */
    static boolean[] unlocked() {
        int mode = GameCanvas.getMode();
        return mode == 1 ? GameCanvas.unlockedUnitsAlt : mode == 2 ? GameCanvas.unlockedUnitsExtra : GameCanvas.unlockedUnits;
    }

    /** The panel draws with the game's text font; both load steps only pick it up. */
    public final void load(int step) {
        this.font = GameCanvas.fontText;
    }

    /** Page 1 starts on currentValue, the level GameCanvas2 put in 0..9; page 0 on the first unit. */
    public final void open(byte page) {
        this.page = page;
        this.result = 0;
        this.cursor = page == 1 ? GameCanvas2.currentValue : 0;
    }

    public final int update(int ms) {
        int r = this.result;
        this.result = 0;
        return r;
    }

    public final void handleKey(int key, int kind) {
        int count = this.page == 1 ? 10 : 8;
        int row = this.page == 1 ? 5 : 1;
        int action = Platform.translateKey(key);
        if (kind == 0 && action == 52) {
            this.cursor = (this.cursor + count - 1) % count;
        } else if (kind == 0 && action == 54) {
            this.cursor = (this.cursor + 1) % count;
        } else if (kind == 0 && action == 50) {
            this.cursor = (this.cursor + count - row) % count;
        } else if (kind == 0 && action == 56) {
            this.cursor = (this.cursor + row) % count;
        } else if (kind == 0 && (action == 53 || key == -6) || kind == 3 && Platform.getEventKind(key) == 0) {
            if (this.page == 1) {
                if (this.cursor <= MenuPanel.progress()[GameCanvas2.selectedIndex]) {
                    GameCanvas2.currentValue = this.cursor;
                    GameState.level = GameCanvas2.selectedIndex * 10 + this.cursor;
                    this.result = 9;
                }
            } else if (unlocked()[this.cursor] && levels()[this.cursor] < MAX_LEVEL && OptionsData.addPoints(0) > 0) {
                levels()[this.cursor]++;
                OptionsData.addPoints(-1);
                this.result = 7;
            }
        } else if (kind == 0 && key == -7) {
            this.result = -3;
        }
    }

    public final void paint(Graphics g) {
        int w = Platform.getScreenWidth();
        int group = GameCanvas2.selectedIndex;
        g.setColor(0x101828);
        g.fillRect(0, 0, w, Platform.getScreenHeight());
        g.setColor(0xFFE080);
        if (this.page == 1) {
            this.font.drawString(g, "\u7b2c" + (group + 1) + "\u7ae0 \u9009\u62e9\u5173\u5361", w >> 1, 12, Graphics.TOP | Graphics.HCENTER);
            int open = MenuPanel.progress()[group];
            boolean[] cleared = MenuPanel.cleared();
            for (int i = 0; i < 10; i++) {
                int x = (w - 216) / 2 + i % 5 * 44;
                int y = 60 + i / 5 * 44;
                g.setColor(i > open ? 0x303030 : cleared[group * 10 + i] ? 0x2A6030 : 0x6A5A20);
                g.fillRect(x, y, 40, 40);
                if (i == this.cursor) {
                    SoundPlayer.drawFrame(g, x - 2, y - 2, 44, 44);
                }
                g.setColor(i > open ? 0x808080 : 0xFFFFFF);
                this.font.drawString(g, String.valueOf(i + 1), x + 20, y + 12, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            this.font.drawString(g, "\u88c5\u5907\u5347\u7ea7", w >> 1, 12, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            this.font.drawString(g, "\u5347\u7ea7\u70b9\u6570 " + OptionsData.addPoints(0), w >> 1, 36, Graphics.TOP | Graphics.HCENTER);
            boolean[] unlocked = unlocked();
            byte[] levels = levels();
            for (int i = 0; i < 8; i++) {
                int y = 64 + i * 28;
                g.setColor(i == this.cursor ? 0x6A4A10 : 0x2A3040);
                g.fillRect(20, y, w - 40, 24);
                g.setColor(unlocked[i] ? 0xFFFFFF : 0x808080);
                this.font.drawString(g, "\u88c5\u5907 " + (i + 1), 28, y + 4, Graphics.TOP | Graphics.LEFT);
                this.font.drawString(g, unlocked[i] ? "Lv " + levels[i] + "/" + MAX_LEVEL : "\u672a\u89e3\u9501",
                        w - 28, y + 4, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
