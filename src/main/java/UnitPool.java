import javax.microedition.lcdui.Graphics;

/**
 * A unit built on the board, and (statics) the pool of them kept in Scene.units. Types are the 8
 * menu icon slots: shooters fire at the nearest enemy in range, type 4 is a bank that pays
 * DifficultyTable.bankIncome, type 5 a wall that only blocks. The shop's upgrade level of a type
 * (GameState.upgrades) adds a quarter of its power per level, or speeds a bank up.
 */
public final class UnitPool {
    static final int[] COST = {60, 100, 140, 40, 80, 30, 120, 200};
    static final int[] POWER = {14, 45, 90, 8, 0, 0, 6, 30};
    static final int[] RANGE = {100, 120, 220, 80, 0, 0, 90, 150};
    /** ms between shots, or between a bank's payouts; 0 for a wall */
    static final int[] RATE = {600, 1500, 2500, 700, 8000, 0, 150, 500};
    static final int[] LIFE = {80, 100, 60, 80, 60, 500, 80, 120};
    static final int[] COLOR = {0x3070ff, 0x9040c0, 0x00a0a0, 0x40a0ff, 0xe0c000, 0x909090, 0xff8020, 0xff40a0};

    public static int count;

    int type;
    int col;
    int row;
    int hp;
    private int timer;
    /** ms left of the shot line, or of a bank's payout label */
    private int shot;
    private int shotX;
    private int shotY;

    static void add(int type, int col, int row) {
        UnitPool u = Scene.units[count];
        if (u == null) {
            u = Scene.units[count] = new UnitPool();
        }
        count++;
        u.type = type;
        u.col = col;
        u.row = row;
        u.hp = LIFE[type];
        u.timer = 0;
        u.shot = 0;
    }

    static UnitPool at(int col, int row) {
        for (int i = 0; i < count; i++) {
            if (Scene.units[i].col == col && Scene.units[i].row == row) {
                return Scene.units[i];
            }
        }
        return null;
    }

    /** Drops the pooled units as well. */
    public static void clear() {
        count = 0;
        for (int i = 0; i < Scene.units.length; i++) {
            Scene.units[i] = null;
        }
    }

    /** An enemy's blow; a unit with no life left leaves the board. */
    void damage(int d) {
        if ((this.hp -= d) > 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (Scene.units[i] == this) {
                Scene.units[i] = Scene.units[--count];
                Scene.units[count] = this;
                return;
            }
        }
    }

    public void update(int ms) {
        this.shot -= ms;
        int rate = RATE[this.type];
        if (rate == 0 || PurchaseCheck.result != 0 || (this.timer -= ms) > 0) {
            return;
        }
        int level = GameState.upgrades[this.type];
        if (POWER[this.type] == 0) {
            GameState.gold += DifficultyTable.bankIncome[GameState.mode];
            this.timer = Math.max(3000, rate - level * 800);
            this.shot = 800;
            return;
        }
        Waves w = Waves.current;
        int x = this.col * 40 + 20;
        int y = this.row * 36 + 18;
        int i = w == null ? -1 : w.nearest(x, y, RANGE[this.type]);
        if (i < 0) {
            this.timer = 0;
            return;
        }
        this.shotX = w.col[i] * 40 + 20;
        this.shotY = w.y[i] >> 10;
        w.damage(i, POWER[this.type] * (4 + level) / 4);
        this.timer = rate;
        this.shot = 120;
    }

    void paint(Graphics g) {
        int x = this.col * 40 - Scene.viewX;
        int y = PurchaseCheck.getScreenY(this.row * 36);
        g.setColor(0x202020);
        g.fillRect(x + 3, y + 3, 34, 30);
        g.setColor(COLOR[this.type]);
        if (this.type == 5) {
            g.fillRect(x + 4, y + 4, 32, 28);
        } else {
            g.fillRoundRect(x + 5, y + 5, 30, 26, 8, 8);
            g.setColor(0xffffff);
            g.fillArc(x + 13, y + 11, 14, 14, 0, 360);
        }
        if (this.hp < LIFE[this.type]) {
            g.setColor(0xff0000);
            g.fillRect(x + 4, y + 33, 32, 2);
            g.setColor(0x00ff00);
            g.fillRect(x + 4, y + 33, 32 * this.hp / LIFE[this.type], 2);
        }
        if (this.shot > 0) {
            if (POWER[this.type] == 0) {
                g.setColor(0xffff00);
                GameCanvas.fontSmall.drawString(g, DifficultyTable.bankIncomeLabels[GameState.mode], x + 20, y - 10 - (800 - this.shot) / 40, 17);
            } else {
                g.setColor(0xffff80);
                g.drawLine(x + 20, y + 18, this.shotX - Scene.viewX, PurchaseCheck.getScreenY(this.shotY));
            }
        }
    }
}
