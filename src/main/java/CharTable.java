/**
 * A bitmap font's character table. Only TextBox's switched-off width-table branch names it.
 */
public interface CharTable {
    /** The character's index in the width table, or a negative value when it has none. */
    int charIndex(int c);
}
