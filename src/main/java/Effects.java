/**
 * The level's screen effects: on a restart the curtain (GameCanvas.sprites) closes and opens again.
 */
public final class Effects {
    public static void reset() {
        for (int i = 0; i < GameCanvas.sprites.length; i++) {
            GameCanvas.sprites[i].elapsed = 0;
        }
    }
}
