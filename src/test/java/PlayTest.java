import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play, as a new user does it from the start: mode, level select, a level from its start to its
 * result, the story splash and the in-game menu. The tests run in name order on one game, each
 * going on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        pastTitle();
    }

    /** Past the title to the main menu as a player does it, not waiting for its time-out. */
    static void pastTitle() {
        Emulator.waitFor("title", 20000, () -> Emulator.on(28));
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(0);
    }

    /** Moves the current menu's selection down to the item showing text textId and chooses it. */
    static void choose(int textId) {
        Emulator.moveTo(Platform.getText(textId));
        Emulator.press(Emulator.FIRE);
    }

    /** Fires through the title cards and name banners of a level's intro. */
    static void skipIntro() {
        for (int i = 0; i < 40 && GameCanvas.levelActive; i++) {
            Emulator.hold(Emulator.FIRE);
        }
        assertFalse(GameCanvas.levelActive);
    }

    /** The text of the message box over the board. */
    static String message() {
        return String.join("", (String[]) Emulator.staticField(GameCanvas.class, "messageLines"));
    }

    /** Waits for the outcome's message (text textId), then the end-of-level screen. */
    static void waitResult(int outcome, int textId) {
        Emulator.waitFor("outcome", 3000, () -> OptionsData.screen == outcome);
        assertEquals(Platform.getText(textId), message());
        Emulator.waitFor("end-of-level screen", 5000, () -> GameCanvas.instance.stage == 2 && OptionsData.status == 1);
        assertEquals(outcome, OptionsData.outcome);
    }

    /** From a running level through the in-game menu's quit to the main menu. */
    static void quitToMenu() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitNode(10);
        choose(315);
        Emulator.waitNode(22);
        choose(321);
        Emulator.waitNode(0);
    }

    @Test
    public void a1_playAsksModeThenLevelSelectAndLoadsTheLevelBehindTheProgressBar() {
        choose(300);
        Emulator.waitNode(19);
        // no mode saved yet: the first one is preselected
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(41);
        assertEquals(0, GameCanvas.getMode());
        // the second group of ten is closed until the first is cleared
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(300);
        assertEquals(41, ScriptEngine.currentNode);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(43);
        // only level 1 of the group is open: level 2 can't be chosen yet
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(300);
        assertEquals(43, ScriptEngine.currentNode);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        boolean[] bar = {false};
        Emulator.waitFor("story before level 1", 8000, () -> {
            bar[0] |= DCHaunted.script.getProgress() >= 0;
            return ScriptEngine.currentNode == 45 && ScriptEngine.pendingNode == -1;
        });
        assertTrue("progress bar while loading", bar[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(34);
        assertEquals(0, GameState.level);
        assertEquals(0, LevelMap.playedStage);
        assertEquals(65580, Platform.track);
    }

    @Test
    public void b1_levelWithMessagesPlaysItsTitleCardAndNameBanners() {
        Emulator.waitFor("title card", 3000, () -> GameCanvas.levelActive && GameCanvas.introPhase == 3);
        assertEquals(0, GameCanvas.stepIndex);
        assertFalse(Controls.enabled);
        int countdown = GameState.pendingCount;
        Emulator.hold(Emulator.FIRE);
        Emulator.waitFor("name banner", 3000, () -> GameCanvas.introPhase == 7 && GameCanvas.stepIndex == 1);
        for (int step = 2; step <= 4; step++) {
            int next = step;
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("banner " + step, 1000, () -> GameCanvas.stepIndex == next);
        }
        // the level waits while its intro plays
        assertEquals(countdown, GameState.pendingCount);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("intro over", 1000, () -> !GameCanvas.levelActive);
        assertTrue(Controls.enabled);
    }

    @Test
    public void c1_playerMovesTheCursorBuildsWithGoldAndUnitsKillTheWaveForGold() {
        // the left soft key calls the first wave before its countdown ends
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("wave", 1000, () -> Waves.current != null);
        assertEquals(1, Waves.index);
        // a unit in the way of the first enemy, two rows below its entry
        int col = Waves.current.col[0];
        while (GameState.cursorY / 36 > 2) {
            Emulator.press(Emulator.UP);
        }
        while (Controls.column != col) {
            Emulator.press(col < Controls.column ? Emulator.LEFT : Emulator.RIGHT);
        }
        int gold = GameState.gold;
        int score = GameState.storedValue;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("unit built", 1000, () -> UnitPool.count == 1);
        assertEquals(gold - UnitPool.COST[3], GameState.gold);
        Emulator.waitFor("a kill", 6000, () -> GameState.storedValue > score);
        // every kill pays its reward in gold
        assertEquals(GameState.storedValue - score, GameState.gold - gold + UnitPool.COST[3]);
    }

    @Test
    public void d1_bombClearsTheBoardOncePerLevel() {
        Emulator.setPaid(true);
        Emulator.press('*');
        assertEquals(3, Billing.dialogType);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("fee page", 1000, () -> HauntedGameCanvas.featureTwoOn);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("bought", 3000, () -> HauntedGameCanvas.purchase2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("back in the level", 1000, () -> !HauntedGameCanvas.featureTwoOn);
        Emulator.setPaid(false);
        // the bomb goes off once the whole first wave is on the board (an enemy enters at y > 0)
        Waves wave = Waves.current;
        Emulator.waitFor("last enemy", 6000, () -> wave.y[wave.y.length - 1] > 0);
        int gold = GameState.gold;
        Emulator.press('*');
        assertTrue(GameState.bombUsed);
        Emulator.waitFor("wave over", 1000, () -> Waves.current == null);
        assertTrue("kills pay", GameState.gold > gold);
        Emulator.press('*');
        assertEquals("\u672c\u5173\u5df2\u7528\u8fc7\u7edd\u5730\u8f70\u70b8", message());
    }

    @Test
    public void e1_clearingEveryWaveShowsText74AndTheEndScreenLeadsToTheNextLevel() {
        // all the level's waves have come; none is left on the board
        Emulator.onGameThread(() -> Waves.index = Waves.total);
        waitResult(0, 74);
        assertTrue(MenuPanel.cleared()[0]);
        assertEquals(1, GameCanvas2.mode0Progress[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("next level", 5000, () -> Emulator.on(34) && LevelMap.playedStage == 1);
        assertEquals(1, GameState.level);
        assertFalse("a new level has its bomb again", GameState.bombUsed);
    }

    @Test
    public void f1_levelThatUnlocksAUnitShowsTheRewardWithItsIcon() {
        assertFalse(GameCanvas.unlockedUnits[0]);
        // the reward follows the level's title card
        Emulator.waitFor("title card", 3000, () -> GameCanvas.levelActive && GameCanvas.introPhase == 3);
        Emulator.hold(Emulator.FIRE);
        Emulator.waitFor("reward", 3000, () -> GameCanvas.dialogShown);
        assertTrue(GameCanvas.unlockedUnits[0]);
        assertNotNull(((ImageBundle[]) Emulator.staticField(GameCanvas.class, "menuIconImages"))[DifficultyTable.unlockSlots[1]]);
        Emulator.hold(Emulator.FIRE);
        Emulator.waitFor("reward closed", 1000, () -> !GameCanvas.dialogShown);
        skipIntro();
        assertTrue(GameState.unlocked[0]);
    }

    @Test
    public void g1_lettingTheEnemiesThroughShowsText75AndTheEndScreenOffersTheRetry() {
        Emulator.onGameThread(() -> GameState.lives = 0);
        waitResult(1, 75);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("restart", 1000, () -> GameCanvas.instance.stage == 0);
        assertEquals(GameState.maxLives(), GameState.lives);
        assertEquals(0, Waves.index);
        // the intro again, the level's music again, and no second reward
        assertTrue(GameCanvas.levelActive);
        Emulator.waitFor("music", 1000, () -> Platform.track == 65580);
        skipIntro();
        assertFalse(GameCanvas.dialogShown);
    }

    @Test
    public void h1_inGameMenuPausesResumesAndQuits() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitNode(10);
        int countdown = GameState.pendingCount;
        Emulator.sleep(300);
        assertEquals(countdown, GameState.pendingCount);
        choose(314);
        Emulator.waitNode(34);
        Emulator.waitFor("level runs", 1000, () -> GameState.pendingCount < countdown);
        quitToMenu();
        assertEquals(-1, LevelMap.playedStage);
    }

    @Test
    public void i1_shopSpendsAnUpgradePointOnAnUnlockedUnit() {
        choose(301);
        Emulator.waitNode(44);
        int points = OptionsData.remainingA;
        assertTrue(points > 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("bought", 1000, () -> GameCanvas2.mode0Records[0] == 1);
        assertEquals(points - 1, OptionsData.remainingA);
        assertEquals(1, GameState.upgrades[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitNode(0);
    }

    @Test
    public void j1_storySplashAfterLevelX3ScrollsItsLinesAndAKeyLeavesIt() {
        choose(300);
        Emulator.waitNode(41);
        // levels 2 and 3 won: the group's progress is at level 4
        GameCanvas2.mode0Progress[0] = 3;
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(43);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("level x3", 5000, () -> Emulator.on(34) && LevelMap.playedStage == 3);
        Emulator.onGameThread(() -> Waves.index = Waves.total);
        waitResult(0, 74);
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(45);
        int x = (Integer) Emulator.staticField(SplashScreen.class, "scrollX");
        Emulator.sleep(200);
        assertTrue("the line scrolls", (Integer) Emulator.staticField(SplashScreen.class, "scrollX") < x);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("next level", 5000, () -> Emulator.on(34) && LevelMap.playedStage == 4);
        assertEquals(4, GameCanvas2.currentValue);
    }

    @Test
    public void k1_bankPaysAndBuildingOpensQuickRestoreOrCoinsWhenItCannotBeDone() {
        skipIntro();
        Emulator.waitFor("bank unlocked", 2000, () -> GameCanvas.dialogShown);
        assertTrue(GameCanvas.unlockedUnits[4]);
        Emulator.hold(Emulator.FIRE);
        // after the intro of level index 4, a look at the enemies' entry
        Emulator.waitFor("controls", 5000, () -> !GameCanvas.dialogShown && !GameState.lockInput);
        Emulator.press('3');
        assertEquals(4, Controls.slot);
        int gold = GameState.gold;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("bank pays", 1000, () -> UnitPool.count == 1
                && GameState.gold == gold - UnitPool.COST[4] + DifficultyTable.bankIncome[0]);
        // another bank while the first cools down: the quick restore offer
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quick restore", 1000, () -> Billing.dialogType == 1 && GameCanvas.dialogShown);
        Emulator.press(Emulator.DOWN);
        Emulator.hold(Emulator.FIRE);
        Emulator.waitFor("closed", 1000, () -> Billing.dialogType == 0 && !GameCanvas.dialogShown);
        // too little gold for a unit: the coins offer
        Emulator.press('1');
        assertEquals(3, Controls.slot);
        Emulator.onGameThread(() -> GameState.gold = UnitPool.COST[3] - 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("coins", 1000, () -> Billing.dialogType == 2 && GameCanvas.dialogShown);
        assertEquals(1, UnitPool.count);
        Emulator.press(Emulator.DOWN);
        Emulator.hold(Emulator.FIRE);
        Emulator.waitFor("closed", 1000, () -> Billing.dialogType == 0 && !GameCanvas.dialogShown);
        assertEquals(UnitPool.COST[3] - 1, GameState.gold);
    }
}
