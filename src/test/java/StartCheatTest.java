import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 2: the cheat on the main menu (Property-16 in the JAD; the cheat stops saving, so a JVM of its own). */
public class StartCheatTest {
    /** Here nodes 27 and 28 are left by key 5. */
    @BeforeClass
    public static void start() {
        Emulator.start("src/test/resources/cheat.jad");
        Emulator.waitFor("logo animation", 10000, () -> Emulator.on(27));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("title splash", 1500, () -> Emulator.on(28));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("main menu", 3000, () -> Emulator.on(0));
    }

    @Test
    public void keys4286833ShowTheCheatPopupForTwoSeconds() {
        for (int key : new int[] {51, 52, 50, 56, 54, 56, 51}) {
            Emulator.press(key);
        }
        assertFalse(GameCanvas2.cheatActive); // only the last seven keys count, in order
        Emulator.press(51);
        long shown = System.currentTimeMillis();
        assertTrue(GameCanvas2.cheatActive);
        NodeState popup = (NodeState) Emulator.field(DCHaunted.renderer, "overlay");
        assertEquals("秘技已开启！", Emulator.labels(popup)[0]);
        Emulator.waitFor("the popup to close", 3000, () -> Emulator.field(DCHaunted.renderer, "overlay") == null);
        long open = System.currentTimeMillis() - shown;
        assertTrue("open " + open + " ms", open > 1500);
    }
}
