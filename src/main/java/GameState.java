import javax.microedition.lcdui.Graphics;

/**
 * The rules of a level and its HUD. Gold buys units built at the cursor (keys: 2/4/6/8 move,
 * 1/3 pick a unit, 5 builds, * drops the bomb once a level, 0 opens the arsenal). Waves come
 * after a countdown (the left soft key calls one at once before the first); the level is won
 * when every wave is beaten and lost when the lives run out. Short gold, a build still cooling
 * down, the bomb not bought and the arsenal open the Billing dialogs 2, 1, 3 and 4.
 */
public final class GameState {
    /** The level played, 0..39 = group * 10 + level in the group. */
    public static int level;
    /** Score of all kills, kept in the save record */
    public static int storedValue;
    public static int gold;
    /** World y of the centre of the cursor's row */
    public static int cursorY;
    public static boolean bombUsed;
    public static boolean lockInput;
    public static boolean lockScroll;
    /** 1 the level runs; 4 a look at the enemies' entry after the intro of levels 2 and 4 */
    public static int state;
    /** The state a level intro hands over to. */
    public static int nextState = 1;
    public static int panelHeight = 56;
    public static int panelY;
    /** ms until the next wave */
    public static int pendingCount;
    public static ImageBundle rewardIcon;
    public static int rewardTimer;
    /** The controls line and the early-call soft key show until the first wave comes. */
    public static boolean showHint;
    public static boolean showRewardIcon;

    static int lives;
    /** GameCanvas's mode (0..2), its unlocked unit types and their shop upgrade levels */
    static int mode;
    static boolean[] unlocked;
    static byte[] upgrades;
    private static int[] cooldown = new int[8];
    private static boolean unlockChecked;
    private static boolean buildRequested;
    private static int stateTime;

    public static int getLoadSteps() {
        return 1;
    }

    /** The icon of unit type 6, shown while its reward card waits */
    public static void loadStep(int step) {
        rewardIcon = new ImageBundle(AssetLoader.load(131276, false), false);
    }

    public static void release() {
        if (rewardIcon != null) {
            rewardIcon.release();
            rewardIcon = null;
        }
    }

    static int maxLives() {
        return 10 - mode * 3;
    }

    /** Starts the level loaded in LevelMap. */
    public static void start() {
        refresh();
        gold = 150 + level * 8;
        lives = maxLives();
        cursorY = (LevelMap.goalRow() - 1) * 36 + 18;
        pendingCount = 10000;
        bombUsed = false;
        lockInput = false;
        lockScroll = false;
        showHint = true;
        rewardTimer = 0;
        unlockChecked = false;
        buildRequested = false;
        panelY = GameCanvas.screenHeight;
        for (int i = 0; i < 8; i++) {
            cooldown[i] = 0;
        }
        Controls.reset();
        PurchaseCheck.reset();
        // a level started afresh plays its intro again (GameCanvas.advanceStep)
        GameCanvas.restartPending = false;
        setState(1);
    }

    public static void restart() {
        start();
    }

    public static void setState(int s) {
        state = s;
        stateTime = 0;
    }

    /** Picks up the mode's unlocked units and upgrades, after a load, an unlock or the shop. */
    public static void refresh() {
        mode = Math.max(0, GameCanvas.getMode());
        unlocked = ShopPanel.unlocked();
        upgrades = ShopPanel.levels();
        if (!unlocked[Controls.slot]) {
            Controls.slot = 3;
        }
    }

    public static void update(int ms) {
        int target = GameCanvas.screenHeight - (GameCanvas.levelActive && GameCanvas.introPhase < 7 ? 0 : panelHeight);
        panelY += Math.max(-ms / 4 - 1, Math.min(ms / 4 + 1, target - panelY));
        if (Billing.dialogType != 0 && !GameCanvas.dialogShown) {
            Billing.close();
        }
        if (PurchaseCheck.result != 0) {
            return;
        }
        if (GameCanvas.levelActive) {
            // a tutorial banner goes on after 10 s, or on fire (keyEvent)
            if (GameCanvas.introPhase == 7 && (stateTime += ms) > 10000) {
                nextBanner();
            }
            return;
        }
        if (!unlockChecked) {
            unlockChecked = true;
            GameCanvas.checkRewardUnlock();
        }
        for (int i = 0; i < 8; i++) {
            cooldown[i] = Math.min(cooldown[i] - ms, DifficultyTable.cooldownTimes[i]);
        }
        if (state == 4) {
            PurchaseCheck.scrollY = 0;
            if ((stateTime += ms) > 3000) {
                lockInput = false;
                lockScroll = false;
                setState(nextState);
            }
            return;
        }
        if (buildRequested) {
            buildRequested = false;
            build();
        }
        if (Waves.current != null) {
            Waves.current.update(ms);
        } else if (Waves.index < Waves.total) {
            if ((pendingCount -= ms) <= 0) {
                Waves.next();
                showHint = false;
                GameCanvas.needsRedraw = true;
            }
        } else {
            PurchaseCheck.finish(true);
        }
        if (lives <= 0) {
            PurchaseCheck.finish(false);
        }
    }

    /** While a dialog is up, the reward wait counts down; its end changes the soft keys. */
    public static void updateDialog(int ms) {
        if (rewardTimer > 0 && (rewardTimer -= ms) <= 0) {
            GameCanvas.needsRedraw = true;
        }
    }

    private static void nextBanner() {
        stateTime = 0;
        GameCanvas.advanceLevel(true);
    }

    public static void keyEvent(int key, int up) {
        if (up == 3) {
            if (key == GameCanvas2.commandPrimary && Waves.current == null) {
                pendingCount = 0;
            }
            return;
        }
        if (up != 0) {
            return;
        }
        int action = Platform.translateKey(key);
        if (GameCanvas.levelActive) {
            if (action == 53) {
                nextBanner();
            }
        } else if (lockInput || !Controls.enabled || PurchaseCheck.result != 0) {
            return;
        } else if (action == 53) {
            // built on the next update: a dialog opened now would be closed by this same press
            buildRequested = true;
        } else if (action == 42) {
            if (!HauntedGameCanvas.purchase2) {
                openDialog(3, Platform.getText(82), "开启“绝地轰炸”，每关一次，全屏杀敌");
            } else if (bombUsed) {
                GameCanvas.showMessage("本关已用过绝地轰炸", 0);
            } else if (Waves.current != null) {
                bombUsed = true;
                Waves.current.bomb();
                PurchaseCheck.flash = 400;
            }
        } else if (action == 48) {
            openDialog(4, "军火库", "*1.绝地轰炸*\\n2.双倍赚钱\\n3.秒速复原\\n开启“绝地轰炸”，全屏杀敌");
        } else {
            Controls.move(action);
        }
    }

    private static void build() {
        int t = Controls.slot;
        int row = cursorY / 36;
        if (!LevelMap.canBuild(Controls.column, row)) {
            return;
        }
        if (cooldown[t] > 0) {
            if (!HauntedGameCanvas.purchase8) {
                openDialog(1, Platform.getText(82), Platform.getText(64) + "\\n*秒速复原*\\n返回游戏");
            }
        } else if (gold < UnitPool.COST[t]) {
            openDialog(2, Platform.getText(82), Platform.getText(63) + "\\n*9999金币*\\n返回游戏");
        } else {
            gold -= UnitPool.COST[t];
            cooldown[t] = DifficultyTable.cooldownTimes[t];
            UnitPool.add(t, Controls.column, row);
        }
    }

    /** Opens in-game Billing dialog type with its first entry chosen, as GameCanvas.handleKey redraws it. */
    private static void openDialog(int type, String title, String text) {
        Billing.dialogType = type;
        Billing.selection = 0;
        GameCanvas.showMessage(title, text);
    }

    /** Right soft key: the game menu (GameCanvas.update answers 1 for command 9). */
    public static void setSoftKeys() {
        Platform.setSoftKey(9, 1);
        if (showHint) {
            Platform.setSoftKey(GameCanvas2.commandPrimary, 0);
        }
    }

    /** The HUD: gold, lives, waves, and the eight unit slots with cost and cooldown. */
    public static void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int y = panelY;
        Font2 f = GameCanvas.fontText;
        Font2 small = GameCanvas.fontSmall;
        if (showHint && y < GameCanvas.screenHeight) {
            int h = small.getHeight();
            NodeState.fillGradient(g, 0, y - h, w, h, 624564, 215907, 1);
            g.setColor(0xffffff);
            small.drawString(g, "5建造 1/3换兵 *轰炸 0军火库", w >> 1, y - h, 17);
        }
        NodeState.fillGradient(g, 0, y, w, panelHeight, 624564, 215907, 1);
        String s = "金" + gold + " 命" + lives + " 波" + Waves.index + "/" + Waves.total;
        if (Waves.current == null && Waves.index < Waves.total) {
            s += " " + (pendingCount / 1000 + 1) + "秒";
        }
        g.setColor(0xffffff);
        f.drawString(g, s, 4, y + 2, 20);
        int sy = y + panelHeight - 32;
        for (int i = 0; i < 8; i++) {
            int x = i * 30 + 1;
            g.setColor(unlocked[i] ? UnitPool.COLOR[i] : 0x404040);
            g.fillRect(x, sy, 28, 30);
            if (unlocked[i]) {
                if (cooldown[i] > 0) {
                    g.setColor(0x202020);
                    g.fillRect(x, sy, 28, 30 * cooldown[i] / DifficultyTable.cooldownTimes[i]);
                }
                g.setColor(0xffffff);
                small.drawString(g, "" + UnitPool.COST[i], x + 14, sy + 30 - small.getHeight(), 17);
            }
            if (i == Controls.slot) {
                g.setColor(0xffff00);
                g.drawRect(x - 1, sy - 1, 29, 31);
            }
        }
    }
}
