import javax.microedition.lcdui.Image;

/**
 * A sequence of frames, each shown for frameTime ms. Animations are shared (ScriptEngine caches
 * them by id), so the playing position lives in ImageBundle. A frame is null until its image is
 * loaded (AssetLoader defers some loads to loadStep) or when the id has no image.
 */
public final class Animation {
    final int id;
    final Image[] frames;
    final int frameTime;

    Animation(int id, Image[] frames, int frameTime) {
        this.id = id;
        this.frames = frames;
        this.frameTime = frameTime;
    }
}
