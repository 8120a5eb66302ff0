import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 2: the start, the menus, sound, text pages and reset (exit and cheat: StartExitTest, StartCheatTest). */
public class StartTest {
    private static boolean introShownFirst;

    /** Watches the start: the logo intro, node 27 left by its timer, node 28 left by key 5, the main menu. */
    @BeforeClass
    public static void start() {
        Emulator.start();
        introShownFirst = !HauntedGameCanvas.introDone && ScriptEngine.currentNode == -1;
        Emulator.waitFor("logo animation", 10000, () -> ScriptEngine.currentNode == 27);
        introShownFirst &= HauntedGameCanvas.introDone;
        Emulator.waitFor("title splash", 10000, () -> Emulator.on(28));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("main menu", 3000, () -> Emulator.on(0));
    }

    /** Every test starts on the main menu. */
    @Before
    public void toMainMenu() {
        for (int i = 0; i < 4 && ScriptEngine.currentNode != 0; i++) {
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.sleep(300);
        }
        Emulator.waitFor("main menu", 2000, () -> Emulator.on(0));
    }

    /** Moves to the item labelled text and chooses it with key (5 or the left soft key). */
    private static void choose(String text, int key) {
        Emulator.moveTo(text);
        Emulator.press(key);
    }

    private static void open(int node, String text) {
        choose(text, Emulator.FIRE);
        Emulator.waitFor("node " + node, 3000, () -> Emulator.on(node));
    }

    private static void back(int node) {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("back to node " + node, 3000, () -> Emulator.on(node));
    }

    @Test
    public void startsWithTheIntroThenTheMainMenuWithItsFixedLabels() {
        assertTrue(introShownFirst);
        String[] labels = Emulator.labels();
        assertEquals("开始游戏", labels[2]);
        assertEquals("QQ社区", labels[5]);
        assertEquals("精彩游戏推荐", labels[7]);
        assertEquals("QQ游戏中心", labels[8]);
        assertEquals("积分榜单", labels[10]);
        assertEquals("退出游戏", labels[13]);
        // isEntryShown hides these; item 0 waits for a promotion label the stand-in never has
        for (int hidden : new int[] {0, 1, 3, 4, 12}) {
            assertNull(labels[hidden]);
        }
    }

    @Test
    public void upDownMoveTheSelectionFiveAndTheSoftKeysChooseAndGoBack() {
        NodeState menu = Emulator.menu();
        Emulator.moveTo("开始游戏");
        assertEquals(2, menu.getSelection());
        Emulator.press(Emulator.DOWN);
        assertEquals(5, menu.getSelection()); // hidden slots 3 and 4 are skipped
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(13, menu.getSelection()); // wraps from the first to the last item
        Emulator.press(Emulator.DOWN);
        open(4, "游戏设置");
        back(0);
        assertEquals(9, Emulator.menu().getSelection()); // coming back restores the selection
        choose("游戏帮助", Emulator.LEFT_SOFT);
        Emulator.waitFor("help page", 3000, () -> Emulator.on(7));
        back(0);
    }

    @Test
    public void theHistoryGoesBackStepByStepAndSkipsTheSoundPrompt() {
        open(4, "游戏设置");
        open(23, "重置游戏");
        back(4);
        open(9, "声音设置");
        back(4);
        back(0);
    }

    @Test
    public void theSettingsSwitchSoundAndMusicOnAndOff() {
        open(4, "游戏设置");
        assertEquals(1, Emulator.menu().getValue(0)); // the choice shows the sound state: 开
        open(9, "声音设置");
        open(4, "关闭"); // command 33
        assertEquals(0, Platform.soundLevel);
        assertEquals(0, Platform.musicLevel);
        assertEquals(0, Emulator.menu().getValue(0));
        assertEquals(8, Emulator.menu().getSelection());
        open(9, "声音设置");
        open(4, "开启"); // command 30
        assertEquals(3, Platform.musicLevel);
        assertEquals(1, Emulator.menu().getValue(0));
        Emulator.moveTo("音效");
        Emulator.press(Emulator.RIGHT); // command 26: 关
        assertEquals(0, Platform.soundLevel);
        assertEquals(65579, Platform.track); // the choice's click
        Emulator.press(Emulator.RIGHT); // wraps back to 开
        assertEquals(3, Platform.soundLevel);
        assertEquals(3, Platform.musicLevel);
    }

    /** Presses key until node shows (a level takes keys once its intro is over); answers node's track. */
    private static int enter(int key, int node) {
        for (int i = 0; i < 20 && ScriptEngine.currentNode != node && ScriptEngine.pendingNode != node; i++) {
            Emulator.press(key);
            Emulator.sleep(200);
        }
        Emulator.waitFor("node " + node, 3000, () -> Emulator.on(node));
        return Platform.track;
    }

    @Test
    public void eachScreenStartsItsOwnTrackAndThePauseMenuSwitchesSound() {
        assertEquals(65578, Platform.track); // the menu music
        open(4, "游戏设置");
        assertEquals(-1, Platform.track); // the settings are silent
        back(0);
        assertEquals(65578, Platform.track);
        Emulator.moveTo("开始游戏");
        assertEquals(65578, enter(Emulator.FIRE, 19));
        assertEquals(65578, enter(Emulator.FIRE, 41));
        assertEquals(65578, enter(Emulator.FIRE, 43));
        assertEquals(131074, enter(Emulator.FIRE, 45)); // the story
        assertEquals(65580, enter(Emulator.FIRE, 34)); // the first group's level music
        assertEquals(-1, enter(Emulator.RIGHT_SOFT, 10)); // the pause menu
        assertEquals(1, Emulator.menu().getValue(1));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT); // command 18
        assertEquals(0, Platform.musicLevel);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, Platform.musicLevel);
        open(22, "退出关卡");
        open(0, "确定");
        assertEquals(65578, Platform.track);
    }

    @Test
    public void theTextPagesOpenAndClose() {
        choose("游戏帮助", Emulator.FIRE);
        Emulator.waitFor("help page", 3000, () -> Emulator.on(7));
        assertTrue(Emulator.labels()[0].startsWith("方向键"));
        back(0);
        open(4, "游戏设置");
        open(8, "关于");
        back(4);
    }

    @Test
    public void resetClearsTheSavedRecordAndCancelKeepsIt() throws IOException {
        GameCanvas2.mode0Progress[0] = 3;
        open(4, "游戏设置");
        open(23, "重置游戏");
        open(4, "取消");
        assertEquals(3, GameCanvas2.mode0Progress[0]);
        open(23, "重置游戏");
        open(4, "确定"); // command 25
        assertEquals(5, Emulator.menu().getSelection()); // back on 重置游戏
        assertEquals(0, GameCanvas2.mode0Progress[0]);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("gamedata")));
        record.read();
        assertEquals(0, record.readInt());
    }

    @Test
    public void theCheatNeedsPropertySixteen() {
        for (int key : new int[] {52, 50, 56, 54, 56, 51, 51}) {
            Emulator.press(key);
        }
        assertFalse(GameCanvas2.cheatActive);
    }

    @Test
    public void softKeysCarryTheMenusCommands() {
        assertArrayEquals(new int[] {1, -1}, Platform.softKeyCommands); // OK only on the main menu
        assertEquals(0, Platform.translateKey(1)); // a command on a soft key is no game key
        assertEquals(2, Platform.getEventKind(3)); // BACK goes back through the history
        open(4, "游戏设置");
        assertArrayEquals(new int[] {1, 3}, Platform.softKeyCommands);
    }

    @Test
    public void translateKeyMapsArrowsAndKeepsDigits() {
        assertEquals(50, Platform.translateKey(-1));
        assertEquals(56, Platform.translateKey(-2));
        assertEquals(52, Platform.translateKey(-3));
        assertEquals(54, Platform.translateKey(-4));
        assertEquals(53, Platform.translateKey(-5));
        assertEquals(51, Platform.translateKey(51));
        assertEquals(42, Platform.translateKey(42));
        assertEquals(-7, Platform.translateKey(-7));
    }

    @Test
    public void recordsAreSavedLoadedAndStartedOver() {
        Platform.saveRecord("test", new byte[] {1, 2}, 0);
        Platform.saveRecord("test", new byte[] {3}, 0);
        assertArrayEquals(new byte[] {3}, Platform.loadRecord("test"));
        Platform.saveRecord("test", null, 1);
        assertNull(Platform.loadRecord("test"));
    }

    @Test
    public void theTextTableAnswersByIdAndKeepsItsLineBreaks() {
        assertEquals("开始游戏", Platform.getText(300));
        assertEquals("", Platform.getText(9999));
        assertTrue(Platform.getText(311).contains("\\n"));
        assertEquals("第2关", Platform.formatText("第%0关", new String[] {"2"}));
    }
}
