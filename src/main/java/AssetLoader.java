import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images and animations by resource id from the classpath file /r/<id>.png. The art that
 * ships is placeholder art, one blank PNG per id (tools/placeholders.py lists them and makes
 * more), so every animation has a single frame. A load with now == false only queues the image:
 * loadStep does one queued load, and ScriptEngine runs them as the loading phase of a transition.
 */
public final class AssetLoader {
    /**
     * How long a placeholder frame shows. A one-shot animation, such as the logo of node 27, ends
     * after it.
     */
    static final int FRAME_TIME = 2000;

    private static final Vector pending = new Vector();

    public static Animation load(int id) {
        return load(id, true);
    }

    public static Animation loadDefault(int id) {
        return load(id, true);
    }

    public static Animation loadAnimation(int id) {
        return load(id, true);
    }

    public static Animation load(int id, boolean now) {
        Animation animation = new Animation(id, new Image[1], FRAME_TIME);
        if (now) {
            animation.frames[0] = loadImage(id);
        } else {
            pending.addElement(animation);
        }
        return animation;
    }

    /**
     * Null when the id has no image (SplashScreen asks for -1 on stages without a caption).
     */
    public static Image loadImage(int id) {
        return Platform.loadImage(id);
    }

    public static int getPendingLoads() {
        return pending.size();
    }

    public static void loadStep() {
        if (pending.size() > 0) {
            Animation animation = (Animation) pending.elementAt(0);
            pending.removeElementAt(0);
            animation.frames[0] = loadImage(animation.id);
        }
    }
}
