import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers the game screens share: 15-bit fixed-point maths (the particles), random numbers, the
 * frame and translucent fill of the dialogs, and preloading the game's tracks.
 */
public final class SoundPlayer {
    /** Rows of one translucent tile; fillAlpha repeats it down the area. */
    private static final int TILE = 8;
    /** The tracks the game screen and the story splash play. */
    private static final int[] TRACKS = {
        65580, 65581, 65582, 65583, 131072, 131073, 131074, 131075, 131076
    };

    private static Random random;
    /** Milliseconds of game time, the phase of the frames' glow. */
    private static int clock;
    private static Image alphaTile;
    private static int alphaColour;

    public static void init() {
        random = new Random(System.currentTimeMillis());
        clock = 0;
    }

    public static void load() {
        for (int i = 0; i < TRACKS.length; i++) {
            Platform.preloadSound(TRACKS[i]);
        }
    }

    /** Builds the tile of the half-dark overlay the game draws behind its dialogs. */
    public static void prepare() {
        makeTile(0x80000000, Platform.getScreenWidth());
    }

    public static void update(int ms) {
        clock += ms;
    }

    public static int toFixed(int v) {
        return v << 15;
    }

    public static int fromFixed(int v) {
        return v >> 15;
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 15);
    }

    /** a / b as a fixed-point number; a and b are both plain or both fixed. */
    public static int div(int a, int b) {
        return (int) (((long) a << 15) / b);
    }

    /** 0 .. n - 1. */
    public static int random(int n) {
        return random.nextInt(n);
    }

    /** The soft-key bar at the bottom: dialogs are kept clear of it. */
    public static int getBarHeight() {
        return Platform.getSoftKeyHeight();
    }

    /** A dark outer line and a gold inner line that glows once a second. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x201000);
        g.drawRect(x, y, w - 1, h - 1);
        int t = clock % 1000;
        int lum = 150 + (t < 500 ? t : 1000 - t) * 105 / 500;
        g.setColor(lum << 16 | (lum * 3 / 4) << 8 | 0x30);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Fills the area with an ARGB colour, blending it over what is drawn. */
    public static void fillAlpha(Graphics g, int argb, int x, int y, int w, int h) {
        if (alphaTile == null || alphaColour != argb || alphaTile.getWidth() < w) {
            makeTile(argb, w);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += TILE) {
            g.drawImage(alphaTile, x, ty, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static void makeTile(int argb, int w) {
        int[] pixels = new int[w * TILE];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        alphaTile = Image.createRGBImage(pixels, w, TILE, true);
        alphaColour = argb;
    }
}
