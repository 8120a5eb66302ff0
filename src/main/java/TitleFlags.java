/**
 * 1 when the game runs connected to the score service; 0 (offline) keeps the publisher's
 * connect prompts (HauntedGameCanvas states 0 and 1) from opening.
 */
public final class TitleFlags {
    public static int networkMode;
}
