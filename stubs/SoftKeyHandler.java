// Stand-in for the vendor's promotion service behind the soft keys: it has nothing to offer.

import javax.microedition.lcdui.Graphics;

/**
 * No label, every query false, nothing to show; update never ends a screen (0).
 */
public final class SoftKeyHandler {
    public String getLabel() {
        return null;
    }

    public boolean query(int feature) {
        return false;
    }

    public int getState() {
        return 0;
    }

    public void open() {
    }

    public int update(int ms) {
        return 0;
    }

    public void paint(Graphics g) {
    }

    public void handleKey(int key, int kind) {
    }

    public void tick(int ms) {
    }
}
