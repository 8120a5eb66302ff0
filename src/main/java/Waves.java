import javax.microedition.lcdui.Graphics;

/**
 * The enemy waves of a level; an instance is one wave, Waves.current while it runs. Enemies enter
 * at the top in a random column and walk down; a unit in their way is attacked until it falls,
 * and an enemy that reaches the goal line costs a life. A kill pays its reward in gold.
 */
public final class Waves {
    public static Waves current;
    /** Waves started so far and in all, for the level being played */
    static int index;
    static int total;
    /** Life and speed (px per second) of the 39 enemy kinds, see loadImage */
    private static int[] kindLife;
    private static int[] kindSpeed;

    private int kind;
    private int size;
    private int spawned;
    private int alive;
    private int timer;
    int[] col;
    /** y of each enemy's centre in 1/1024 px */
    int[] y;
    private int[] hp;
    private int[] hit;

    /** Readies the look and stats of enemy kind i: the stronger, the later it comes. */
    public static void loadImage(int i) {
        if (kindLife == null) {
            kindLife = new int[39];
            kindSpeed = new int[39];
        }
        kindLife[i] = 20 + i * 4;
        kindSpeed[i] = 14 + i % 4 * 5;
    }

    public static void release() {
        kindLife = null;
        kindSpeed = null;
    }

    /** Back to the level's first wave; none runs yet. */
    public static void reset() {
        index = 0;
        total = 3 + GameState.level % 10 / 2 + GameState.level / 10;
        current = null;
    }

    public static void restart() {
        reset();
    }

    public static void clear() {
        current = null;
    }

    /** Starts the next wave: more and stronger enemies with each wave and level. */
    static void next() {
        Waves w = current = new Waves();
        w.kind = Math.min(38, GameState.level / 2 + index);
        w.size = 4 + index + GameState.level / 8;
        w.col = new int[w.size];
        w.y = new int[w.size];
        w.hp = new int[w.size];
        w.hit = new int[w.size];
        index++;
    }

    void update(int ms) {
        if (this.spawned < this.size && (this.timer -= ms) <= 0) {
            this.timer = Math.max(800, 1800 - GameState.level * 20);
            this.col[this.spawned] = SoundPlayer.random(6);
            this.y[this.spawned] = 18 << 10;
            this.hp[this.spawned] = kindLife[this.kind] * (6 + GameState.mode) / 6;
            this.spawned++;
            this.alive++;
        }
        int goal = LevelMap.goalRow() * 36;
        for (int i = 0; i < this.spawned; i++) {
            if (this.hp[i] <= 0) {
                continue;
            }
            int py = this.y[i] >> 10;
            UnitPool u = UnitPool.at(this.col[i], (py + 14) / 36);
            if (u != null) {
                if ((this.hit[i] += ms) >= 1000) {
                    this.hit[i] -= 1000;
                    u.damage(3 + this.kind / 2);
                }
            } else {
                this.y[i] += kindSpeed[this.kind] * ms * 1024 / 1000;
            }
            if (py >= goal) {
                this.hp[i] = 0;
                this.alive--;
                GameState.lives--;
            }
        }
        if (this.spawned == this.size && this.alive == 0) {
            current = null;
            GameState.pendingCount = 6000;
            GameCanvas.needsRedraw = true;
        }
    }

    /** The living enemy nearest to (x, y) within range, -1 for none. */
    int nearest(int x, int y, int range) {
        int best = -1;
        int bestD = range * range;
        for (int i = 0; i < this.spawned; i++) {
            if (this.hp[i] > 0) {
                int dx = this.col[i] * 40 + 20 - x;
                int dy = (this.y[i] >> 10) - y;
                if (dx * dx + dy * dy <= bestD) {
                    bestD = dx * dx + dy * dy;
                    best = i;
                }
            }
        }
        return best;
    }

    void damage(int i, int d) {
        if ((this.hp[i] -= d) <= 0) {
            this.alive--;
            int reward = 5 + this.kind / 3;
            GameState.gold += reward;
            GameState.storedValue += reward;
        }
    }

    /** The bomb: every enemy on the board falls. */
    void bomb() {
        for (int i = 0; i < this.spawned; i++) {
            if (this.hp[i] > 0) {
                damage(i, this.hp[i]);
            }
        }
    }

    void paint(Graphics g) {
        int full = kindLife[this.kind] * (6 + GameState.mode) / 6;
        for (int i = 0; i < this.spawned; i++) {
            if (this.hp[i] > 0) {
                int x = this.col[i] * 40 + 9 - Scene.viewX;
                int y = PurchaseCheck.getScreenY(this.y[i] >> 10) - 11;
                g.setColor(0xc00000 + (this.kind * 40 % 160 << 8));
                g.fillArc(x, y, 22, 22, 0, 360);
                g.setColor(0x000000);
                g.fillRect(x + 6, y + 7, 3, 3);
                g.fillRect(x + 13, y + 7, 3, 3);
                g.setColor(0x00ff00);
                g.fillRect(x, y - 3, 22 * this.hp[i] / full, 2);
            }
        }
    }
}
