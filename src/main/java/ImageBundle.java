import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One drawable use of one or more Animations: which animation and frame show, the time spent in
 * the frame, the runs left and a drawing offset. A frame is drawn with its top-left corner at the
 * drawing point plus the offset. A frame has one marked rectangle: its own bounds.
 */
public final class ImageBundle {
    private Animation[] animations;
    private int current;
    private int frame;
    private int time;
    /** Runs left after the current one: -1 repeats forever, 0 finishes at the last frame. */
    private int loops;
    private boolean finished;
    private int x;
    private int y;

    public ImageBundle(Animation animation, boolean loop) {
        this(new Animation[] {animation}, loop);
    }

    public ImageBundle(Animation[] animations, boolean loop) {
        this.animations = animations;
        this.loops = loop ? -1 : 0;
    }

    /** A still image, loaded at once. */
    public ImageBundle(int id) {
        this(AssetLoader.load(id), false);
    }

    private Image image() {
        return this.animations[this.current].frames[this.frame];
    }

    /**
     * Plays animation index from its start, then loops more runs (-1: forever). keepFrame leaves
     * the frame and its time as they are.
     */
    public void setAnimation(int index, int loops, boolean keepFrame) {
        this.current = index;
        this.loops = loops;
        this.finished = false;
        if (!keepFrame) {
            this.frame = 0;
            this.time = 0;
        }
    }

    /** A frame past the last shows the last: placeholder art has fewer frames than callers ask for. */
    public void setFrame(int frame) {
        this.frame = Math.min(frame, getFrameCount() - 1);
        this.time = 0;
    }

    public int getFrameCount() {
        return this.animations[this.current].frames.length;
    }

    public void update(int ms) {
        Animation animation = this.animations[this.current];
        this.time += ms;
        while (!this.finished && this.time >= animation.frameTime) {
            this.time -= animation.frameTime;
            if (++this.frame == animation.frames.length) {
                if (this.loops == 0) {
                    this.frame--;
                    this.finished = true;
                } else {
                    if (this.loops > 0) {
                        this.loops--;
                    }
                    this.frame = 0;
                }
            }
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void draw(Graphics g, int x, int y) {
        Image image = image();
        if (image != null) {
            g.drawImage(image, x + this.x, y + this.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws on the frame's Graphics. */
    public void draw(int x, int y) {
        draw(HauntedGameCanvas.screenGraphics, x, y);
    }

    /** The i-th marked rectangle of the current frame, null when there is none. */
    public PositionInfo getRect(int i) {
        Image image = image();
        return i != 0 || image == null ? null : new PositionInfo(this.x, this.y, image.getWidth(), image.getHeight());
    }

    public int getWidth() {
        Image image = image();
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        Image image = image();
        return image == null ? 0 : image.getHeight();
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /** Sets the drawing offset, or with relative adds to it. */
    public void setOffset(int x, int y, boolean relative) {
        this.x = relative ? this.x + x : x;
        this.y = relative ? this.y + y : y;
    }

    /** Drops the animations; the bundle is not used after this. */
    public void release() {
        this.animations = null;
    }
}
