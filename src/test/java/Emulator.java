import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game under MicroEmulator's headless host in this JVM, as the README's start command
 * does, and drives it as a person would: keys go through the emulator's event queue.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

    private Emulator() {
    }

    /** Starts DCHaunted once per JVM (surefire forks one JVM per test class). */
    static void start() {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                    "--propertiesjad", "DCHaunted.jad", "DCHaunted"});
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, then lets a few frames run. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(60);
        display().keyReleased(key);
        sleep(120);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails with the message after the timeout. */
    static void waitFor(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }
}
