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
        start("DCHaunted.jad");
    }

    /** Starts DCHaunted with the settings of the JAD file jad, its records in memory only. */
    static void start(String jad) {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad, "DCHaunted"});
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, then lets a few frames run (the key may end the MIDlet). */
    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(60);
        display.keyReleased(key);
        sleep(120);
    }

    /**
     * Holds a key for a quarter second, for screens that read the keys held when a frame runs
     * (GameCanvas: after a dialog opens, the first frames are too short to run and only add up).
     */
    static void hold(int key) {
        display().keyPressed(key);
        sleep(250);
        display().keyReleased(key);
        sleep(80);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu of the current script node (null on a page the game draws itself). */
    static NodeState menu() {
        return (NodeState) field(DCHaunted.script, "current");
    }

    /** True once the script has settled on node (the change of node is over). */
    static boolean on(int node) {
        return ScriptEngine.currentNode == node && ScriptEngine.pendingNode == -1
                && ((Integer) field(DCHaunted.script, "mode")).intValue() == 0;
    }

    /** The labels of the current menu's item slots, null for a slot the game hides. */
    static String[] labels() {
        return labels(menu());
    }

    static String[] labels(NodeState state) {
        Object[] items = (Object[]) field(state, "items");
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = items[i] == null ? null : (String) field(items[i], "text");
        }
        return labels;
    }

    /** Waits until the script has settled on node. */
    static void waitNode(int node) {
        waitFor("node " + node, 8000, () -> on(node));
    }

    /** Moves the current menu's selection down to the item labelled text. */
    static void moveTo(String text) {
        for (int i = 0; i < 16 && !text.equals(labels()[menu().getSelection()]); i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(text, labels()[menu().getSelection()]);
    }

    /** Reads a private field, for state the game keeps to itself. */
    static Object field(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    /** Reads a private static field. */
    static Object staticField(Class<?> owner, String name) {
        return field(owner, null, name);
    }

    private static Object field(Class<?> c, Object owner, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs r on the game's thread between two frames, as the game's own calls run, and waits for it. */
    static void onGameThread(Runnable r) {
        boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        waitFor("the game thread", 2000, () -> done[0]);
    }

    /** Counts the pixels of the last frame in the rectangle whose colour (0xRRGGBB) matches. */
    static int pixels(int x, int y, int w, int h, java.util.function.IntPredicate colour) {
        int[] count = new int[1];
        onGameThread(() -> {
            java.awt.image.BufferedImage frame = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                    org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
            for (int i = 0; i < w * h; i++) {
                count[0] += colour.test(frame.getRGB(x + i % w, y + i / w) & 0xFFFFFF) ? 1 : 0;
            }
        });
        return count[0];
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

    /**
     * The tests' own billing answer: with paid set, every send is answered paid (1) to the fee
     * page, where the stand-in in stubs/ always answers unpaid; unset puts the stand-in back.
     */
    static void setPaid(boolean paid) {
        BillingScreen.controller = paid ? new PaidService() : new SmsPaymentService(HauntedGameCanvas.paymentHandler);
    }

    /** Sends as the stand-in does, but its answer is paid. */
    private static final class PaidService extends SmsPaymentService {
        PaidService() {
            super(HauntedGameCanvas.paymentHandler);
        }

        public void run() {
            sleep(500);
            HauntedGameCanvas.paymentHandler.handleKey(1);
        }
    }
}
