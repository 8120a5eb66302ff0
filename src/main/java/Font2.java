import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a device font in one colour. A colour of -1 keeps the Graphics' current colour.
 * The leading is added below every line, so getHeight is the line pitch.
 */
public final class Font2 {
    private final Font font;
    private final int leading;
    private final int colour;

    /**
     * Callers build their fonts inside a try for IOException; a device font never throws it.
     */
    public Font2(Font font, int leading, int colour) throws IOException {
        this.font = font;
        this.leading = leading;
        this.colour = colour;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (this.colour != -1) {
            g.setColor(this.colour);
        }
        g.setFont(this.font);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return this.font.getHeight() + this.leading;
    }

    public int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    public int charWidth(char c) {
        return this.font.charWidth(c);
    }
}
