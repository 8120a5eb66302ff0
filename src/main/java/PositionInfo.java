/**
 * A rectangle marked on an animation frame, in the coordinates the frame is drawn in (callers
 * draw such frames at 0, 0, so these are screen coordinates). top is the rectangle's top edge.
 */
public final class PositionInfo {
    public int x;
    public int y;
    public int width;
    public int height;
    public int top;

    public PositionInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.top = y;
    }
}
