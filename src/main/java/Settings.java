/**
 * Display settings.
 */
public final class Settings {
    /** TextBox draws a one-pixel border round its text while this is set. */
    public static boolean textOutline = true;
}
