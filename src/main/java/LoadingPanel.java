import javax.microedition.lcdui.Graphics;

/**
 * One half of the curtain that covers the board while a level loads and slides open to its side
 * as the level starts (GameCanvas.sprites: side 1 the left half, 0 the right half).
 * Effects.reset closes it again when the level restarts.
 */
public final class LoadingPanel {
    private static final int OPEN_MS = 600;

    private final int side;
    /** Milliseconds the curtain has been opening. */
    int elapsed;

    public LoadingPanel(int side) {
        this.side = side;
    }

    public final void update(int ms) {
        if (this.elapsed < OPEN_MS) {
            this.elapsed += ms;
        }
    }

    public final void paint(Graphics g) {
        int half = GameCanvas.screenWidth >> 1;
        int w = half - half * this.elapsed / OPEN_MS;
        if (w > 0) {
            g.setColor(0x101010);
            g.fillRect(this.side == 1 ? 0 : GameCanvas.screenWidth - w, 0, w, GameCanvas.screenHeight);
            g.setColor(0x604020);
            g.fillRect(this.side == 1 ? w - 2 : GameCanvas.screenWidth - w, 0, 2, GameCanvas.screenHeight);
        }
    }
}
