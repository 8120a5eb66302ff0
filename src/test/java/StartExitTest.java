import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 2: exit saves and ends the MIDlet (it ends the game, so it has a JVM of its own). */
public class StartExitTest {
    /** Here nodes 27 and 28 are left by their timers. */
    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.waitFor("title splash", 10000, () -> Emulator.on(28));
        Emulator.waitFor("main menu by the splash's timer", 30000, () -> Emulator.on(0));
    }

    @Test
    public void exitSavesTheProgressAndEndsTheMidlet() throws IOException {
        GameCanvas2.mode0Progress[1] = 7;
        Emulator.press(Emulator.UP); // from 开始游戏 up to 退出游戏
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("more games, leaving ends the game", 3000,
                () -> HauntedGameCanvas.nextState == 2 && HauntedGameCanvas.instance.flipSprite);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the MIDlet's end", 3000, () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("gamedata")));
        record.skip(5);
        assertEquals(7, record.readInt());
    }
}
