import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and dialog widget: a title, a column of item slots, two soft keys and a selection.
 * Every script node has one (ScriptEngine builds it through the SceneRenderer), and GameCanvas
 * shows its dialogs with one. A slot nobody filled is hidden. Items of type 0 and choices can be
 * selected; type 1 items are text. Input is recorded by onPointer and consumed once a frame by
 * handleKey.
 */
public final class NodeState {
    /** The command that goes back through the script's history; it is registered with kind 2. */
    private static final int BACK = 3;
    private static final int GAP = 4;

    /** The edge drawn along the top and bottom of popups. */
    public static ImageBundle border;
    private static ImageBundle backdrop;
    private static ImageBundle cursor;
    private static SceneRenderer renderer;
    private static Font2 plainFont;
    private static Font2 boldFont;

    private int id;
    private int align;
    private int type;
    private int padding = 4;
    private Item[] items = new Item[0];
    private int selection;
    private int[] softKeys = {-1, -1};
    private String titleText;
    private Image titleImage;
    private ImageBundle titleBundle;
    private int titleAlign;
    private Font2 titleFont = boldFont;
    private Font2 itemFont = plainFont;
    private Font2 selectedFont = plainFont;
    private int x;
    private int y;
    private int width;
    private int height;
    private int titleHeight;
    private int contentHeight;
    private int scroll;
    private int inputKey;
    private int inputKind = -1;
    private long lastUpdate;

    private static final class Item {
        boolean pick;
        String text;
        Image[] icons;
        ImageBundle bundle;
        String[] options;
        int option;
        Image[] optionIcons;
        ImageBundle optionBundle;
        int target;
        Font2 font;
        /** Blink phases: the item shows in even phases, each lasting its time in ms. */
        int[] timings;
        int phase;
        int time;
        String[] lines;
        int height;
    }

    public static void setRenderer(SceneRenderer view) {
        renderer = view;
    }

    /** Builds the default fonts and registers the back command. */
    public static void init() {
        try {
            plainFont = new Font2(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
            boldFont = new Font2(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
        } catch (IOException e) {
        }
        Platform.registerCommand(BACK, BACK, null, 2);
    }

    /** The popup edge, the popup background (null: a gradient) and the selection mark. */
    public static void setDecorations(ImageBundle edge, ImageBundle background, ImageBundle mark) {
        border = edge;
        backdrop = background;
        cursor = mark;
    }

    /** A gradient from colour top to colour bottom, vertical when direction is 1, else left to right. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int direction) {
        int n = direction == 1 ? h : w;
        for (int i = 0; i < n; i++) {
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = top >> shift & 255;
                colour |= a + ((bottom >> shift & 255) - a) * i / n << shift;
            }
            g.setColor(colour);
            if (direction == 1) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /** Breaks text into lines no wider than width, also at line breaks ('\n' or the two characters \n). */
    public static String[] wrapText(String text, Font2 font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\\' && i + 1 < n && text.charAt(i + 1) == 'n') {
                if (c == '\\') {
                    i++;
                }
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** id names the layout (101 asks the canvas for key hints), count is the number of item slots and align the Graphics anchor bits of the items. */
    public void configure(int id, int count, int align) {
        this.id = id;
        this.items = new Item[count];
        this.align = align;
    }

    public int getId() {
        return this.id;
    }

    /** Types 4 and 5 are popups sized to their content; type 1 is a page of dark text. */
    public void setMode(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /** A null font keeps the one in use. */
    public void setFonts(Font2 title, Font2 item, Font2 selected) {
        if (title != null) {
            this.titleFont = title;
        }
        if (item != null) {
            this.itemFont = item;
        }
        if (selected != null) {
            this.selectedFont = selected;
        }
    }

    /** Puts command on soft key slot 0 (left) or 1 (right); -1 leaves the slot empty. */
    public void setStyle(int command, int slot) {
        this.softKeys[slot] = command;
    }

    public void setTitle(String text, ImageBundle bundle, int align) {
        this.titleText = text;
        this.titleBundle = bundle;
        this.titleImage = null;
        this.titleAlign = align;
    }

    public void setTitleImage(String text, Image image, int align) {
        this.titleText = text;
        this.titleImage = image;
        this.titleBundle = null;
        this.titleAlign = align;
    }

    private Item put(int slot, int type, String text, Image[] icons, ImageBundle bundle, int target) {
        Item item = new Item();
        item.pick = type == 0;
        item.text = text;
        item.icons = icons;
        item.bundle = bundle;
        item.target = target;
        this.items[slot] = item;
        return item;
    }

    public void addItem(int slot, int type, String text, Image[] icons, int target) {
        this.put(slot, type, text, icons, null, target);
    }

    public void addBundleItem(int slot, int type, String text, ImageBundle bundle, int target) {
        this.put(slot, type, text, null, bundle, target);
    }

    public void setItem(int slot, int type, String text, ImageBundle bundle, int target) {
        this.put(slot, type, text, null, bundle, target);
    }

    /** A choice cycles through options with left/right or fire; each change answers its target. */
    public void addChoice(int slot, String text, Image[] icons, String[] options, Image[] optionIcons, int target) {
        Item item = this.put(slot, 0, text, icons, null, target);
        item.options = options;
        item.optionIcons = optionIcons;
    }

    public void addBundleChoice(int slot, String text, ImageBundle bundle, String[] options, ImageBundle optionBundle, int target) {
        Item item = this.put(slot, 0, text, null, bundle, target);
        item.options = options;
        item.optionBundle = optionBundle;
    }

    public void setTimings(int slot, int[] timings) {
        this.items[slot].timings = timings;
    }

    public void setItemFont(int slot, Font2 font) {
        this.items[slot].font = font;
    }

    /** Shows option value of the choice in slot. */
    public void setOption(int slot, int value) {
        Item item = this.items[slot];
        item.option = value;
        if (item.optionBundle != null) {
            item.optionBundle.setAnimation(value, -1, false);
        }
    }

    /** The option the choice in slot shows. */
    public int getValue(int slot) {
        return this.items[slot].option;
    }

    private boolean selectable(int slot) {
        return slot >= 0 && slot < this.items.length && this.items[slot] != null && this.items[slot].pick;
    }

    /** Selects slot, or the next selectable slot after it. */
    public void select(int slot) {
        this.selection = slot;
        if (!this.selectable(slot)) {
            this.move(1);
        }
    }

    public int getSelection() {
        return this.selection;
    }

    private void move(int step) {
        int n = this.items.length;
        int slot = this.selection;
        for (int i = 0; i < n; i++) {
            slot = (slot + step + n) % n;
            if (this.selectable(slot)) {
                this.selection = slot;
                return;
            }
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.setMaxSize(w, h);
    }

    public void setMaxSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.measure(w);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getTitleHeight() {
        return this.titleHeight;
    }

    private Font2 fontOf(Item item, boolean selected) {
        return item.font != null ? item.font : selected ? this.selectedFont : this.itemFont;
    }

    private static Image iconOf(Image[] icons, int index) {
        return icons == null || icons.length == 0 ? null : icons[Math.min(index, icons.length - 1)];
    }

    private static int widthOf(Image image, ImageBundle bundle) {
        return image != null ? image.getWidth() : bundle != null ? bundle.getWidth() : 0;
    }

    /** A choice shows its option after its text; one with a single option shows only the text. */
    private static String labelOf(Item item) {
        if (item.options == null || item.options.length < 2) {
            return item.text;
        }
        return (item.text == null ? "" : item.text + " ") + "< " + item.options[item.option] + " >";
    }

    private void measure(int w) {
        Font2 font = this.titleFont;
        int title = Math.max(this.titleText == null ? 0 : font.getHeight(),
                this.titleImage != null ? this.titleImage.getHeight() : this.titleBundle != null ? this.titleBundle.getHeight() : 0);
        this.titleHeight = title > 0 ? title + 2 * this.padding : 0;
        this.contentHeight = this.titleHeight + 2 * this.padding;
        for (int i = 0; i < this.items.length; i++) {
            Item item = this.items[i];
            if (item != null) {
                Image icon = iconOf(item.icons, 0);
                int iconW = widthOf(icon, item.bundle);
                font = this.fontOf(item, false);
                String text = labelOf(item);
                item.lines = text == null ? new String[0] : wrapText(text, font, w - 2 * this.padding - iconW);
                item.height = Math.max(item.lines.length * font.getHeight(),
                        icon != null ? icon.getHeight() : item.bundle != null ? item.bundle.getHeight() : 0);
                if (item.height > 0) {
                    this.contentHeight += item.height + GAP;
                }
            }
        }
    }

    /** Lays the items out for width w and answers the height they need, at most h. */
    public int layout(int w, int h) {
        this.measure(w);
        return Math.min(this.contentHeight, h);
    }

    public int getPreferredHeight(int w, int h) {
        return this.layout(w, h);
    }

    /** The width the title and the widest item need, at most nine tenths of full. */
    public int getPreferredWidth(int full) {
        int w = this.titleText == null ? 0 : this.titleFont.stringWidth(this.titleText);
        for (int i = 0; i < this.items.length; i++) {
            Item item = this.items[i];
            String text = item == null ? null : labelOf(item);
            if (text != null) {
                w = Math.max(w, this.fontOf(item, false).stringWidth(text) + widthOf(iconOf(item.icons, 0), item.bundle));
            }
        }
        return Math.min(w + 2 * this.padding + 8, full * 9 / 10);
    }

    /** The state becomes the one shown: it lays out again, takes the soft keys and drops old input. */
    public void layout() {
        this.measure(this.width);
        Platform.setSoftKey(this.softKeys[0], 0);
        Platform.setSoftKey(this.softKeys[1], 1);
        this.inputKind = -1;
        this.scroll = 0;
        this.lastUpdate = 0;
    }

    /** Records a press (kind 0) or a soft-key command (kind 3) for the next handleKey. */
    public void onPointer(int key, int kind) {
        if (kind == 0 || kind == 3) {
            this.inputKey = key;
            this.inputKind = kind;
        }
    }

    /**
     * Consumes the recorded input: up/down move the selection (or scroll a page without one),
     * left/right cycle a choice, fire or the left soft key choose the selected item ({1, target}),
     * a soft key otherwise answers {0, its command}. Null when nothing is to be done.
     */
    public int[] handleKey(int ms) {
        int key = this.inputKey;
        int kind = this.inputKind;
        this.inputKind = -1;
        Item item = this.selectable(this.selection) ? this.items[this.selection] : null;
        int action = kind == 0 ? Platform.translateKey(key) : 0;
        if (item != null && (action == 53 || kind == 3 && key == this.softKeys[0])) {
            return this.choose(item, 1);
        }
        if (kind == 3 && (key == this.softKeys[0] || key == this.softKeys[1])) {
            return new int[] {0, key};
        }
        if (action == 50 || action == 56) {
            if (item == null) {
                this.scroll += (action == 56 ? 1 : -1) * this.itemFont.getHeight();
            } else {
                this.move(action == 56 ? 1 : -1);
            }
        } else if ((action == 52 || action == 54) && item != null && item.options != null) {
            return this.choose(item, action == 54 ? 1 : -1);
        }
        return null;
    }

    private int[] choose(Item item, int step) {
        if (item.options != null) {
            int n = item.options.length;
            this.setOption(this.selection, (item.option + step + n) % n);
        }
        return item.target == -1 ? null : new int[] {1, item.target};
    }

    /** Runs the animations for the time since the last call. */
    public void update() {
        long now = System.currentTimeMillis();
        if (this.lastUpdate != 0) {
            this.update((int) (now - this.lastUpdate));
        }
        this.lastUpdate = now;
    }

    public void update(int ms) {
        if (this.titleBundle != null) {
            this.titleBundle.update(ms);
        }
        for (int i = 0; i < this.items.length; i++) {
            Item item = this.items[i];
            if (item != null) {
                if (item.bundle != null) {
                    item.bundle.update(ms);
                }
                if (item.timings != null && (item.time += ms) >= item.timings[item.phase]) {
                    item.time = 0;
                    item.phase = (item.phase + 1) % item.timings.length;
                }
            }
        }
    }

    public void paint(Graphics g) {
        this.paint(g, this.x, this.y);
    }

    public void paint(Graphics g, int x, int y) {
        int w = this.width;
        int pad = this.padding;
        boolean popup = this.type >= 4;
        boolean dark = this.type == 1;
        if (popup) {
            if (backdrop != null) {
                backdrop.draw(g, x, y);
            } else {
                fillGradient(g, x, y, w, this.height, 624564, 215907, 1);
            }
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, this.height - 1);
            for (int bx = x; border != null && border.getWidth() > 0 && bx < x + w; bx += border.getWidth()) {
                border.draw(g, bx, y);
                border.draw(g, bx, y + this.height - border.getHeight());
            }
        }
        if (this.titleHeight > 0) {
            int ty = y + pad;
            if (this.titleBundle != null) {
                this.titleBundle.draw(g, x + (w - this.titleBundle.getWidth()) / 2, ty);
            } else if (this.titleImage != null) {
                g.drawImage(this.titleImage, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.titleText != null) {
                g.setColor(dark ? 0x802000 : 0xFFE080);
                this.titleFont.drawString(g, this.titleText, anchorX(this.titleAlign, x, w, pad), ty, anchor(this.titleAlign));
            }
        }

        // The items scroll inside the box and stay above the soft-key strip; the selected one is
        // kept in view, and items that fit are centred.
        int screenW = Platform.getScreenWidth();
        int screenH = Platform.getScreenHeight();
        int top = y + this.titleHeight + pad;
        int area = Math.min(y + this.height - pad, screenH - Platform.getSoftKeyHeight()) - top;
        int total = this.contentHeight - this.titleHeight - 2 * pad;
        int selTop = total;
        int selBottom = 0;
        for (int i = 0, ry = 0; i < this.items.length; i++) {
            Item item = this.items[i];
            if (item != null && item.height > 0) {
                if (i == this.selection && item.pick) {
                    selTop = ry;
                    selBottom = ry + item.height;
                }
                ry += item.height + GAP;
            }
        }
        this.scroll = Math.max(0, Math.min(Math.min(this.scroll, selTop), total - area));
        this.scroll = Math.max(this.scroll, selBottom - area);
        int ry = total <= area ? top + (area - total) / 2 : top - this.scroll;
        g.setClip(x, top, w, area);
        for (int i = 0; i < this.items.length; i++) {
            Item item = this.items[i];
            if (item == null || item.height == 0) {
                continue;
            }
            boolean selected = i == this.selection && item.pick;
            if (selected) {
                g.setColor(0x3060A0);
                g.fillRect(x + 2, ry - 1, w - 4, item.height + 2);
                if (cursor != null) {
                    cursor.draw(g, x + 2, ry);
                }
            }
            Image icon = iconOf(item.icons, selected ? 1 : 0);
            int iconW = widthOf(icon, item.bundle);
            // An image without text is placed like text; next to text it goes first.
            int ix = item.lines.length > 0 ? x + pad : (this.align & Graphics.HCENTER) != 0 ? x + (w - iconW) / 2 : x + pad;
            if (icon != null) {
                g.drawImage(icon, ix, ry, Graphics.TOP | Graphics.LEFT);
            } else if (item.bundle != null) {
                item.bundle.draw(g, ix, ry);
            }
            Image optionIcon = iconOf(item.optionIcons, item.option);
            if (optionIcon != null) {
                g.drawImage(optionIcon, x + w - pad, ry, Graphics.TOP | Graphics.RIGHT);
            } else if (item.optionBundle != null) {
                item.optionBundle.draw(g, x + w - pad - item.optionBundle.getWidth(), ry);
            }
            if (item.timings == null || (item.phase & 1) == 0) {
                Font2 font = this.fontOf(item, selected);
                String[] lines = item.options != null && item.options.length > 1 ? new String[] {labelOf(item)} : item.lines;
                int tx = (this.align & (Graphics.HCENTER | Graphics.RIGHT)) == 0 ? x + pad + iconW : anchorX(this.align, x, w, pad);
                for (int k = 0; k < lines.length; k++) {
                    g.setColor(selected ? 0xFFD040 : dark ? 0 : 0xFFFFFF);
                    font.drawString(g, lines[k], tx, ry + k * font.getHeight(), anchor(this.align));
                }
            }
            ry += item.height + GAP;
        }
        g.setClip(0, 0, screenW, screenH);

        for (int slot = 0; slot < 2; slot++) {
            String label = this.softKeys[slot] == -1 ? null : renderer.getText(-1, this.softKeys[slot], slot);
            if (label != null) {
                g.setColor(dark ? 0 : 0xFFFFFF);
                this.itemFont.drawString(g, label, slot == 0 ? 4 : screenW - 4, screenH - this.itemFont.getHeight(),
                        Graphics.TOP | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
    }

    private static int anchorX(int align, int x, int w, int pad) {
        return (align & Graphics.RIGHT) != 0 ? x + w - pad : (align & Graphics.HCENTER) != 0 ? x + w / 2 : x + pad;
    }

    private static int anchor(int align) {
        return Graphics.TOP | ((align & Graphics.RIGHT) != 0 ? Graphics.RIGHT : (align & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT);
    }

    /** Drops the items and images; the state is not shown again. */
    public void release() {
        this.items = new Item[0];
        this.titleBundle = null;
        this.titleImage = null;
    }

    public void dispose() {
        this.release();
    }
}
