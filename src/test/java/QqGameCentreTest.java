import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 5: QQ游戏中心 asks to leave and opens GameCenterUrl (that ends the game: a JVM of its own). */
public class QqGameCentreTest {
    @Test
    public void gameCentreAsksToLeaveThenOpensGameCenterUrlAndEnds() {
        QqTest.startAtMenu();
        // first 5 in more games asks to leave, and 返回 stays
        QqTest.choose(0, 7);
        Emulator.waitFor("more games", 3000, () -> HauntedGameCanvas.nextState == 2);
        Emulator.press(Emulator.FIRE);
        assertTrue(HauntedGameCanvas.exitRequested);
        Emulator.press(Emulator.RIGHT_SOFT);
        QqTest.choose(0, 8);
        Emulator.waitFor("asks to leave", 3000, () -> HauntedGameCanvas.exitRequested);
        assertFalse("the game centre's prompt, not more games'", HauntedGameCanvas.connecting);
        Emulator.press(Emulator.LEFT_SOFT); // 确认
        Emulator.waitFor("GameCenterUrl", 3000, () -> QqTest.opened("http://localhost/gamecenter"));
        Emulator.waitFor("the MIDlet's end", 3000, () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
