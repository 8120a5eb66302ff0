/*
 * Runs its two tests in name order on one game started without the qq.players property, so the
 * rank has no rows. The first opens the rank from main menu slot 10 and expects the single no-data
 * line, drawn in light pixels. It then checks that the left soft key logs the session in. The
 * second opens more games from slot 7 and confirms leaving. It expects the shown page's tj URL to
 * be opened and the MIDlet context to be gone, which is why the name order keeps it last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue 5 with no players file: the empty rank; then leaving by more games, which ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QqNoPlayersTest {
    @BeforeClass
    public static void start() {
        // Cleared before the game starts, so a players path that QqTest set earlier in the same
        // JVM cannot reach this game.
        System.clearProperty("qq.players");
        QqTest.startAtMenu();
    }

    @Test
    public void emptyRankShowsTheNoDataTextAndQqCommunityLogsIn() {
        QqTest.choose(0, 10);
        QqTest.waitState("empty rank", 60000, "mode", 3);
        assertArrayEquals(new String[] {"无排行榜数据"}, (String[]) QqTest.get("lines"));
        // Counts pixels whose three channels are all above 200 in the band under the title.
        assertTrue(Emulator.pixels(60, 49, 120, 22, QqTest::light) > 0); // drawn under the title
        assertFalse(QqTest.session().api.isLogin());
        Emulator.press(Emulator.LEFT_SOFT); // QQ社区
        assertTrue(QqTest.session().api.isLogin());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("main menu", 3000, () -> QqTest.shown() == -1 && Emulator.on(0));
    }

    @Test
    public void moreGamesLeaveOpensTheShownPagesTjUrlAndEndsTheMidlet() {
        QqTest.choose(0, 7);
        Emulator.waitFor("more games", 3000, () -> HauntedGameCanvas.nextState == 2);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(HauntedGameCanvas.exitRequested);
        // Read before confirming: the pages cycle by themselves, so the expected URL is the one
        // for the page shown at the press.
        int shownPage = QqTest.pageIndex();
        Emulator.press(Emulator.LEFT_SOFT); // 确认
        Emulator.waitFor("Tj" + shownPage + "Url", 3000, () -> QqTest.opened("http://localhost/tj" + shownPage));
        Emulator.waitFor("the MIDlet's end", 3000, () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
