/**
 * How many players share the scores: the local player and the QQ score service's. The main menu
 * offers its rank list (item 10) only when there is more than one.
 */
public final class Player {
    public static int count = 2;
}
