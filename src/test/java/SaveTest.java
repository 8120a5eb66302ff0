import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Progress in the hard mode, kept in the "gamedata" record across a restart of the game, and
 * reset data clearing it. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        PlayTest.pastTitle();
    }

    /**
     * From level select, plays level group * 10 + value of the current mode (the group's progress
     * set there first, as winning the levels before it does) and wins it.
     */
    static void winLevel(int group, int value, int textId) throws Exception {
        while (GameCanvas2.selectedIndex != group) {
            Emulator.press(Emulator.DOWN);
        }
        MenuPanel.progress()[group] = value;
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(43);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("level", 5000, () -> Emulator.on(34) && LevelMap.playedStage == group * 10 + value);
        if (value == 9 && group == 0) {
            // the unit level 10 unlocks in this mode: a title card, its wait ended by a key, then closed
            Emulator.waitFor("reward", 3000, () -> GameCanvas.dialogShown);
            Emulator.hold(Emulator.FIRE);
            Emulator.hold(Emulator.FIRE);
            Emulator.waitFor("reward closed", 1000, () -> !GameCanvas.dialogShown);
        }
        Emulator.onGameThread(() -> Waves.index = Waves.total);
        PlayTest.waitResult(0, textId);
        Emulator.press(Emulator.FIRE);
        // after a level x9, its story splash, then level select
        Emulator.waitNode(45);
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(41);
    }

    /** Starts the game again as a new start does (a new renderer reads the record), fresh statics first. */
    static void restart() {
        Emulator.onGameThread(() -> {
            for (int i = 0; i < 4; i++) {
                GameCanvas2.mode2Progress[i] = 0;
            }
            GameCanvas2.mode2Cleared = new boolean[40];
            GameCanvas2.mode2Records = new byte[8];
            GameCanvas2.chosenMode = -1;
            GameCanvas.setMode(-1);
            GameCanvas.unlockedUnitsExtra = null;
            ScriptEngine.currentNode = -1;
            GameMidlet.instance.setState(2);
        });
        PlayTest.pastTitle();
    }

    @Test
    public void a1_levelsX9LeadThroughTheirStoryToLevelSelectAndTheLastShowsText242() throws Exception {
        PlayTest.choose(300);
        Emulator.waitNode(19);
        PlayTest.choose(319);
        Emulator.waitNode(41);
        assertEquals(2, GameCanvas.getMode());
        GameCanvas2.mode2Records[3] = 2;
        winLevel(0, 9, 74);
        assertTrue(GameCanvas2.mode2Cleared[9]);
        // the unlock is the hard mode's: the easy mode still has it to come
        assertTrue(GameCanvas.unlockedUnitsExtra[6]);
        assertFalse(GameCanvas.unlockedUnits[6]);
        winLevel(3, 9, 242);
        assertTrue(GameCanvas2.finalNoticeShown);
        assertTrue(GameCanvas2.mode2Cleared[39]);
    }

    @Test
    public void b1_progressSurvivesARestartThroughTheGamedataRecord() {
        restart();
        PlayTest.choose(300);
        // the mode is known: straight on to level select
        Emulator.waitNode(41);
        assertEquals(2, GameCanvas.getMode());
        assertArrayEquals(new int[] {9, 0, 0, 9}, GameCanvas2.mode2Progress);
        assertTrue(GameCanvas2.mode2Cleared[9] && GameCanvas2.mode2Cleared[39] && !GameCanvas2.mode2Cleared[0]);
        assertEquals(2, GameCanvas2.mode2Records[3]);
        assertTrue(GameCanvas.unlockedUnitsExtra[6]);
        assertEquals(4, OptionsData.remainingC);
        // the second group is open, as level 10 was cleared
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(43);
    }

    @Test
    public void c1_modeChoicePreselectsTheSavedModeAndResetDataClearsTheRecord() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitNode(41);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitNode(0);
        PlayTest.choose(302);
        Emulator.waitNode(4);
        PlayTest.choose(309);
        Emulator.waitNode(19);
        // the saved mode is preselected: choosing at once keeps it
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(41);
        assertEquals(2, GameCanvas.getMode());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitNode(0);
        PlayTest.choose(302);
        Emulator.waitNode(4);
        PlayTest.choose(308);
        Emulator.waitNode(23);
        PlayTest.choose(321);
        Emulator.waitNode(4);
        restart();
        // nothing kept: Play asks for the mode again, and the progress is gone
        PlayTest.choose(300);
        Emulator.waitNode(19);
        assertArrayEquals(new int[4], GameCanvas2.mode2Progress);
        assertFalse(GameCanvas2.mode2Cleared[9]);
        assertFalse(GameCanvas.unlockedUnitsExtra[6]);
        assertEquals(0, GameCanvas2.mode2Records[3]);
    }
}
