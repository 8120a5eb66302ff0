/*
 * Drives the running game through the emulator's keys and reads page state by field name to check
 * the QQ pages. The checks cover the rank, the challenge entry, the players list, the challenge
 * and give-up pages, and the more games pages. @BeforeClass writes 12 players to a temporary file
 * named by qq.players, then starts at the main menu. Tests run in name order on that one game, so
 * the first challenge test logs in and later tests find the session logged in. @After walks back
 * to the main menu. The helpers wait on shown(), the page id, and on named fields of the
 * ScorePage, and count pixels by colour in fixed rectangles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.tencent.mbox.cp.ResponseInfo;

/**
 * Issue 5: the QQ service's rank list, challenge, players and give-up pages, and more games, with
 * 12 players in the stand-in's players file. Names sort the tests: the challenge ones log in first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QqTest {
    /**
     * Player 11's name, which has the highest score and so gives the first rank row, where the
     * test checks it is drawn cut short.
     */
    static final String LONG = "一个名字非常非常长的玩家";
    /** The emulator's messages: the headless host only reports the URLs the game asks it to open. */
    static final Vector<String> said = new Vector<>();

    /** Player i: uid "u<i>", score 1000 + 100 i, level i + 1, weapons 火 and 冰 (bits 2|8), stage 12. */
    @BeforeClass
    public static void start() throws Exception {
        // The path goes into qq.players before startAtMenu, so the file exists when the game
        // starts; the JVM deletes it on exit.
        File players = File.createTempFile("players", ".txt");
        players.deleteOnExit();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            // For i = 3 this writes "u3|玩家3|1300|4|12,10|rec".
            text.append("u" + i + "|" + name(i) + "|" + (1000 + 100 * i) + "|" + (i + 1) + "|12,10|rec\n");
        }
        // Written as UTF-8 so the Chinese names keep their characters.
        Files.write(players.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("qq.players", players.getPath());
        startAtMenu();
    }

    static void startAtMenu() {
        // Every emulator message text is kept; opened() searches them, and Vector's synchronized
        // methods let the listener and the test thread share the list.
        Message.addListener((level, title, text, e) -> said.add(text));
        Emulator.start();
        // Waits up to 20 s for node 28; FIRE passes it, and the wait ends on node 0, the main
        // menu.
        Emulator.waitFor("title", 20000, () -> Emulator.on(28));
        Emulator.press(Emulator.FIRE);
        Emulator.waitNode(0);
    }

    static boolean opened(String url) {
        // Matches the whole message exactly, so the URL must equal the one the game asked to open.
        return said.contains("MIDlet requests that the device handle the following URL: " + url);
    }

    static String name(int i) {
        return i == 11 ? LONG : "玩家" + i;
    }

    static ScorePage page() {
        return HauntedGameCanvas.instance.payment;
    }

    static Object get(String field) {
        // Reads the named field of the current ScorePage, so a renamed field breaks these lookups.
        return Emulator.field(page(), field);
    }

    static int state(String field) {
        // Only for int fields; another type fails the cast.
        return ((Integer) get(field)).intValue();
    }

    static GameSession session() {
        return (GameSession) get("session");
    }

    /** The ScorePage page showing, -1 none. */
    static int shown() {
        return HauntedGameCanvas.instance.selectedIndex;
    }

    static void waitState(String what, int pageId, String field, int value) {
        // Needs both the page id and the field value within 3 s, so a stale value on another page
        // cannot pass.
        Emulator.waitFor(what, 3000, () -> shown() == pageId && state(field) == value);
    }

    /** Chooses the item in slot of node's menu. */
    static void choose(int node, int slot) {
        Emulator.waitNode(node);
        // At most 16 DOWN presses; the assert after the loop catches a menu that never reaches the
        // slot.
        for (int i = 0; i < 16 && Emulator.menu().getSelection() != slot; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(slot, Emulator.menu().getSelection());
        Emulator.press(Emulator.FIRE);
    }

    /** From the main menu's QQ社区 (target 39) to the players list, logging in when asked. */
    static PlayerList players() {
        choose(0, 5);
        // At least 60002, because a logged-in session skips the login prompt and goes further.
        Emulator.waitFor("challenge entry", 3000, () -> shown() >= 60002);
        // FIRE accepts the login prompt only when one is shown.
        if (!session().api.isLogin()) {
            Emulator.press(Emulator.FIRE);
        }
        waitState("players list", 60003, "phase", 1);
        return (PlayerList) get("list");
    }

    /** Back to the main menu by the pages' soft keys (放弃成功 has only 继续挑战). */
    @After
    public void toMenu() {
        // At most six presses; page 60005 is backed out of with the left soft key and every other
        // page with the right.
        for (int i = 0; i < 6 && shown() != -1; i++) {
            Emulator.press(shown() == 60005 ? Emulator.LEFT_SOFT : Emulator.RIGHT_SOFT);
        }
        Emulator.waitNode(0);
    }

    static boolean light(int c) {
        // The three channels of the int: light means red, green and blue all above 200; red and
        // yellow below use the same layout.
        return c >> 16 > 200 && (c >> 8 & 255) > 200 && (c & 255) > 200;
    }

    static boolean red(int c) {
        return c >> 16 > 150 && (c >> 8 & 255) < 80 && (c & 255) < 80;
    }

    static boolean yellow(int c) {
        return c >> 16 > 200 && (c >> 8 & 255) > 200 && (c & 255) < 100;
    }

    @Test
    public void challengeAsksToLogInThenListsThePlayersByPage() {
        choose(0, 5);
        Emulator.waitFor("请先登录QQ", 3000, () -> shown() == 60002);
        assertFalse(session().api.isLogin());
        Emulator.press(Emulator.FIRE);
        waitState("players list", 60003, "phase", 1);
        assertTrue(session().api.isLogin());
        PlayerList list = (PlayerList) get("list");
        // Twelve players give ten rows on page 1 and the remaining two on page 2.
        assertEquals(10, list.size());
        assertEquals("玩家0", session().players[0].nickName);
        Emulator.press(Emulator.RIGHT); // 6: the next page, the last two players
        waitState("page 2", 60003, "listPos", 2);
        assertEquals(2, list.size());
        assertEquals("玩家10", session().players[0].nickName);
        Emulator.press(Emulator.LEFT); // 4: back
        waitState("page 1", 60003, "listPos", 1);
        assertEquals(10, list.size());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Two DOWN presses from row 0 select row 2, and UP brings it back to 1.
        assertEquals(2, list.getSelected());
        Emulator.press(Emulator.UP);
        assertEquals(1, list.getSelected());
    }

    @Test
    public void challengeJoinShowsBothPlayersThenBusyGivesUpAndJoinsAnew() {
        players();
        Emulator.press(Emulator.FIRE);
        waitState("the challenge", 60004, "challengeState", 1);
        // u0 is the first row, selected when the list opens.
        assertEquals("u0", session().oppUserInfo.uid);
        assertEquals(1, session().oppUserInfo.level);
        assertEquals("我", session().userInfo.nickName);
        // the opponent's weapons, "@火@/$冰$/", in their marked colours
        assertTrue(Emulator.pixels(16, 85, 224, 22, QqTest::red) > 0);
        assertTrue(Emulator.pixels(16, 85, 224, 22, QqTest::yellow) > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitState("players list", 60003, "phase", 1);
        // Joining again while the first challenge still runs gives the busy state 3.
        Emulator.press(Emulator.FIRE);
        waitState("busy page", 60004, "challengeState", 3);
        Emulator.press(Emulator.RIGHT_SOFT); // 放弃
        waitState("放弃成功", 60005, "giveUpState", 1);
        // Giving up clears the opponent, and 继续挑战 joins anew with u0.
        assertNull(session().api.getOppUserInfo());
        Emulator.press(Emulator.LEFT_SOFT); // 继续挑战
        waitState("the challenge again", 60004, "challengeState", 1);
        assertEquals("u0", session().api.getOppUserInfo().uid);
    }

    @Test
    public void challengeReplyWithAnotherCodeShowsTheErrorPageAndRetries() {
        players();
        // Runs on the game thread and switches page at once, so the asserts need no wait.
        Emulator.onGameThread(() -> page().onResponse(10, new ResponseInfo(2)));
        assertEquals(60004, shown());
        assertEquals(2, state("challengeState")); // 挑战异常！
        // Retry's answer depends on whether a challenge is still running: busy 3 if so, joined 1
        // if not.
        boolean running = session().api.getOppUserInfo() != null;
        Emulator.press(Emulator.LEFT_SOFT); // 重试 sends the join again
        waitState("the join's answer", 60004, "challengeState", running ? 3 : 1);
    }

    @Test
    public void inLevelRankListGoesBackToTheGame() {
        choose(0, 2); // 开始游戏: mode, level group, level, story, the level
        // Each node on the way to the level takes one FIRE.
        for (int node : new int[] {19, 41, 43, 45}) {
            Emulator.waitNode(node);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitNode(34);
        Emulator.waitFor("the level's intro", 5000, () -> GameCanvas.levelActive);
        // Up to 40 presses while levelActive holds, which ends the intro.
        for (int i = 0; i < 40 && GameCanvas.levelActive; i++) {
            Emulator.press(Emulator.FIRE); // through the level's intro
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        choose(10, 6); // 积分榜单: event 21
        waitState("rank table", 60000, "mode", 2);
        // The rank opened from inside a level has rankType 1.
        assertEquals(1, state("rankType"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the game's menu", 3000, () -> shown() == -1 && Emulator.on(10));
        choose(10, 5); // 退出关卡, 确定
        choose(22, 1);
        Emulator.waitNode(0);
    }

    @Test
    public void moreGamesCycleByThemselvesAndWithLeftRightThenAskToLeave() {
        choose(0, 7);
        Emulator.waitFor("more games", 3000, () -> HauntedGameCanvas.nextState == 2);
        int first = pageIndex();
        // Waits up to 8 s for the page to change without a key.
        Emulator.waitFor("the next page by itself", 8000, () -> pageIndex() != first);
        int shownPage = pageIndex();
        Emulator.press(Emulator.RIGHT);
        // Pages run 1 to 3 and wrap: from 3, RIGHT gives 3 % 3 + 1 = 1.
        assertEquals(shownPage % 3 + 1, pageIndex());
        Emulator.press(Emulator.LEFT);
        assertEquals(shownPage, pageIndex());
        Emulator.press(Emulator.RIGHT_SOFT); // 返回
        Emulator.waitFor("main menu", 3000, () -> HauntedGameCanvas.nextState == -1 && Emulator.on(0));
        // FIRE and the left soft key both ask to leave; the right soft key declines and returns to
        // the menu.
        for (int key : new int[] {Emulator.FIRE, Emulator.LEFT_SOFT}) {
            choose(0, 7);
            Emulator.waitFor("more games", 3000, () -> HauntedGameCanvas.nextState == 2);
            Emulator.press(key);
            assertTrue(HauntedGameCanvas.exitRequested);
            Emulator.press(Emulator.RIGHT_SOFT); // 返回: stay
            Emulator.waitFor("main menu", 3000, () -> !HauntedGameCanvas.exitRequested && Emulator.on(0));
        }
    }

    static int pageIndex() {
        return ((Integer) Emulator.field(HauntedGameCanvas.instance, "pageIndex")).intValue();
    }

    @Test
    public void playersListPagesWrapWithinOneToFourAndRowsStopAtTheEnds() {
        PlayerList list = players();
        // LEFT from page 1 wraps to page 4, which is empty, and RIGHT from 4 wraps to 1.
        Emulator.press(Emulator.LEFT);
        waitState("page 4", 60003, "listPos", 4);
        assertEquals(0, list.size()); // 暂无数据
        Emulator.press(Emulator.RIGHT);
        waitState("page 1", 60003, "listPos", 1);
        Emulator.press(Emulator.RIGHT);
        waitState("page 2", 60003, "listPos", 2);
        // Page 2 holds two rows, so three DOWN presses stop at row 1 and three UP presses stop at
        // row 0.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(1, list.getSelected());
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(0, list.getSelected());
    }

    @Test
    public void rankListFromTheMenuLoadsThenScrollsAndGoesBack() {
        choose(0, 10);
        Emulator.waitFor("rank page", 3000, () -> shown() == 60000);
        assertEquals(1, state("mode")); // 正在获取积分...
        waitState("rank table", 60000, "mode", 2);
        // More than nine lines, so the table can scroll.
        assertTrue(((String[]) get("lines")).length > 9);
        int top = state("scrollOffset");
        // The direction is chosen so that the press must move the offset.
        Emulator.press(top == 0 ? Emulator.DOWN : Emulator.UP);
        assertTrue(state("scrollOffset") != top);
        Emulator.press(Emulator.RIGHT_SOFT); // 返回
        Emulator.waitFor("main menu", 3000, () -> shown() == -1 && Emulator.on(0));
    }

    @Test
    public void rankRowsAreScoreAndNameHighestFirstLongNamesCutScrollBounded() {
        choose(0, 10);
        waitState("rank table", 60000, "mode", 2);
        // A logged-in session adds its own row "0|我" after the twelve players.
        String[] rows = new String[12 + (session().api.isLogin() ? 1 : 0)];
        for (int i = 0; i < 12; i++) {
            // Highest score first: i = 0 gives "2100|" + LONG and i = 11 gives "1000|玩家0".
            rows[i] = (1000 + 100 * (11 - i)) + "|" + name(11 - i);
        }
        if (rows.length > 12) {
            rows[12] = "0|我";
        }
        String[] lines = (String[]) get("lines");
        assertArrayEquals(rows, lines);
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Six DOWN presses reach the largest offset, lines.length - 9; with 13 lines that is 4.
        assertEquals(lines.length - 9, state("scrollOffset"));
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(0, state("scrollOffset"));
        // row 1 is LONG, cut to "一个名字...": its outline ends short of x 196
        assertTrue(Emulator.pixels(135, 71, 60, 18, QqTest::light) > 0);
        assertEquals(0, Emulator.pixels(196, 71, 32, 18, QqTest::light));
    }

    @Test
    public void replyCodesPickTheBusyAndErrorPages() {
        players();
        Emulator.press(Emulator.FIRE); // a challenge runs: joined, or busy with the one running
        Emulator.waitFor("a challenge page", 3000, () -> shown() == 60004 && state("challengeState") != 0);
        // Each row is checked on the page it names; only the last leaves the players page in its
        // error state.
        int[][] cases = { // reply type, code, page, its state: busy 3, refused 2, 放弃失败 2, 获取数据异常 2
            {10, -1, 60004, 3}, {10, 1, 60004, 2}, {11, 1, 60005, 2}, {9, 1, 60003, 2}};
        String[] fields = {"challengeState", "challengeState", "giveUpState", "phase"};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            // c is a fresh variable in each pass, so the lambda can capture it.
            Emulator.onGameThread(() -> page().onResponse(c[0], new ResponseInfo(c[1])));
            assertEquals(c[2], shown());
            assertEquals(c[0] + "/" + c[1], c[3], state(fields[i]));
        }
        // Retry from the players page's error state loads the list again, back to phase 1.
        Emulator.press(Emulator.LEFT_SOFT); // 获取数据异常's retry
        waitState("players list", 60003, "phase", 1);
    }
}
