import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's one full-screen canvas, and the device services the game calls statically:
 * resources "/r/<id>.bin|png|mid", the text table "/text.txt", keys and soft keys, sound, record
 * stores and the frame (beginFrame, update, flush). Canvas already has instance getWidth and
 * getGameAction, so the static ones are getScreenWidth/getScreenHeight and translateKey.
 */
public final class Platform extends Canvas {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;
    /** A frame lasts at least this long, so the measured frame time never drops to 0 ms. */
    private static final int FRAME_MS = 40;
    /** lastKey's "no key" value, as HauntedGameCanvas.resetKeyState sets it. */
    private static final int NO_KEY = 0xFFFFFF;

    public static Platform current;
    private static MIDlet midlet;
    /** 0 paused (paint shows black), 1 resumed, 2 a frame was updated. */
    private static int phase;
    private static long frameStart;
    private static long inputBlockedUntil;
    private static Hashtable texts;
    /** Command ids on the left (0) and right (1) soft keys, -1 for none. */
    public static int[] softKeyCommands = {-1, -1};
    private static Hashtable commandKinds = new Hashtable();
    private static SoftKeyHandler softKeyHandler = new SoftKeyHandler();

    /** The track last requested (-1 none) and the levels, 0 off to 3 (the menus' sound choices show soundLevel). */
    public static int track = -1;
    public static int soundLevel = 3;
    public static int musicLevel = 3;
    private static int trackLoops;
    private static int resumeTrack = -1;
    private static int resumeLoops;
    private static Player playing;
    private static Hashtable players = new Hashtable();

    private Platform() {
        this.setFullScreenMode(true);
    }

    public static void attach(MIDlet m) {
        midlet = m;
        current = new Platform();
    }

    /** Reads the text table; the game objects are created after it by setState(2). */
    public static void loadResources() {
        texts = new Hashtable();
        byte[] data = read("/text.txt");
        if (data == null) {
            return;
        }
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            return;
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
            int eq = line.indexOf('=');
            if (eq > 0) {
                texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    public static void setActive(boolean active) {
        if (active) {
            Display.getDisplay(midlet).setCurrent(current);
        }
    }

    /** Brings the game canvas back in front of any system screen. */
    public static void closeDialog() {
        setActive(true);
    }

    public static void setPhase(int p) {
        phase = p;
    }

    public static void beginFrame() {
        frameStart = System.currentTimeMillis();
    }

    /** Paints the frame now, then waits out the rest of FRAME_MS. */
    public static void flush() {
        current.repaint();
        current.serviceRepaints();
        long wait = frameStart + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Asks for a repaint; safe to call while painting. */
    public static void refresh() {
        current.repaint();
    }

    protected void paint(Graphics g) {
        HauntedGameCanvas.screenGraphics = g;
        if (phase == 0) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
        } else {
            GameMidlet.instance.paint(g);
        }
        // A press is seen by one frame only.
        HauntedGameCanvas.lastKey = NO_KEY;
    }

    protected void keyPressed(int raw) {
        if (System.currentTimeMillis() < inputBlockedUntil) {
            return;
        }
        HauntedGameCanvas.lastKey = raw;
        HauntedGameCanvas.heldKey = raw;
        int slot = raw == -6 ? 0 : raw == -7 ? 1 : -1;
        if (slot != -1 && softKeyCommands[slot] != -1) {
            GameMidlet.instance.handleTouch(softKeyCommands[slot], 3);
        } else {
            GameMidlet.instance.handleTouch(raw, 0);
        }
    }

    protected void keyReleased(int raw) {
        HauntedGameCanvas.heldKey = 0;
        GameMidlet.instance.handleTouch(raw, 1);
    }

    /** Presses are ignored for the next ms milliseconds. */
    public static void startTimer(int ms) {
        inputBlockedUntil = System.currentTimeMillis() + ms;
    }

    /** Drops the press and the held key the screens have not handled yet. */
    public static void resetInput() {
        HauntedGameCanvas.lastKey = NO_KEY;
        HauntedGameCanvas.heldKey = 0;
    }

    /**
     * Digits and '*' stay as they are, UP/DOWN/LEFT/RIGHT/FIRE become 50/56/52/54/53, a command id
     * now on a soft key has no game action (0), anything else stays as it is.
     */
    public static int translateKey(int raw) {
        if (raw >= 48 && raw <= 57 || raw == 42) {
            return raw;
        }
        if (raw > 0 && (raw == softKeyCommands[0] || raw == softKeyCommands[1])) {
            return 0;
        }
        switch (current.getGameAction(raw)) {
        case UP:
            return 50;
        case DOWN:
            return 56;
        case LEFT:
            return 52;
        case RIGHT:
            return 54;
        case FIRE:
            return 53;
        }
        return raw;
    }

    /** Puts a command on a soft key: slot 1 is the right one, 0 and 3 the left one. */
    public static void setSoftKey(int id, int slot) {
        softKeyCommands[slot == 1 ? 1 : 0] = id;
    }

    public static void clearSoftKeys() {
        softKeyCommands[0] = -1;
        softKeyCommands[1] = -1;
    }

    public static int getSoftKeyHeight() {
        return 20;
    }

    /** Records a command's kind (2 = back); the label comes from text textId or label. */
    public static void registerCommand(int id, int textId, String label, int kind) {
        commandKinds.put(new Integer(id), new Integer(kind));
    }

    /** The kind registerCommand recorded for a command id, 0 for any other. */
    public static int getEventKind(int id) {
        Integer kind = (Integer) commandKinds.get(new Integer(id));
        return kind == null ? 0 : kind.intValue();
    }

    public static SoftKeyHandler getSoftKeyHandler() {
        return softKeyHandler;
    }

    public static int getScreenWidth() {
        return WIDTH;
    }

    public static int getScreenHeight() {
        return HEIGHT;
    }

    /** The text table entry, "" when there is none. */
    public static String getText(int id) {
        if (texts == null) {
            loadResources();
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** Replaces %0, %1, ... in text with params[0], params[1], ... */
    public static String formatText(String text, String[] params) {
        for (int i = 0; i < params.length; i++) {
            String mark = "%" + i;
            int at = text.indexOf(mark);
            if (at >= 0) {
                text = text.substring(0, at) + params[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /** Two-letter language of microedition.locale, "en" when unset. */
    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2).toLowerCase();
    }

    /** JAD property "Property-<id>", null when unset. */
    public static String getProperty(int id) {
        return midlet.getAppProperty("Property-" + id);
    }

    public static byte[] loadResource(int id) {
        return read("/r/" + id + ".bin");
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/r/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(String name) {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** The prefetched player of "/r/<id>.mid", null when there is no such file. */
    private static Player player(int id) {
        Integer key = new Integer(id);
        Player p = (Player) players.get(key);
        if (p == null) {
            InputStream in = Platform.class.getResourceAsStream("/r/" + id + ".mid");
            if (in == null) {
                return null;
            }
            try {
                p = Manager.createPlayer(in, "audio/midi");
                p.prefetch();
            } catch (Exception e) {
                return null;
            }
            players.put(key, p);
        }
        return p;
    }

    public static void preloadSound(int id) {
        player(id);
    }

    /**
     * Replaces the track: loops -1 repeats it (music level), 0 or 1 plays it once (sound level).
     * The id is remembered even when nothing can play.
     */
    public static void playSound(int id, int loops) {
        stopSound();
        track = id;
        trackLoops = loops;
        Player p = (loops < 0 ? musicLevel : soundLevel) > 0 ? player(id) : null;
        if (p != null) {
            try {
                p.setMediaTime(0);
                p.setLoopCount(loops == 0 ? 1 : loops);
                p.start();
                playing = p;
            } catch (MediaException e) {
            }
        }
    }

    public static void stopSound() {
        track = -1;
        if (playing != null) {
            try {
                playing.stop();
            } catch (MediaException e) {
            }
            playing = null;
        }
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    public static void setMusicLevel(int level) {
        musicLevel = level;
        if (level == 0 && trackLoops < 0) {
            stopSound();
        }
    }

    /** Remembers the track for resume; stop() follows and silences it. */
    public static void pause() {
        resumeTrack = track;
        resumeLoops = trackLoops;
    }

    public static void resume() {
        if (resumeTrack != -1) {
            playSound(resumeTrack, resumeLoops);
        }
        resumeTrack = -1;
    }

    public static void stop() {
        stopSound();
    }

    public static void release() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        players.clear();
    }

    /** Before the exit confirmation: the music stops. */
    public static void prepareExit() {
        stopSound();
    }

    /** Closes the publisher screens and lets the script run and play music again. */
    public static void resumeGame() {
        HauntedGameCanvas.exitRequested = false;
        HauntedGameCanvas.pendingState = -1;
        HauntedGameCanvas.instance.selectedIndex = -1;
        if (HauntedGameCanvas.nextState == 2) {
            HauntedGameCanvas.nextState = -1;
        }
        HauntedGameCanvas.resetKeyState();
        DCHaunted.renderer.setForeground(true);
    }

    /** mode 1 starts the store over (with null data it just deletes it); data becomes record 1. */
    public static void saveRecord(String name, byte[] data, int mode) {
        if (mode == 1) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
                // nothing stored yet
            }
        }
        if (data == null) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /** Record 1 of the store, null when there is none. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
