/**
 * The challenge list: a window of visible rows over the items, its columns sized in percent of the
 * width. paint() hands every visible cell to the listener's onRegionChanged(x, y, width, height,
 * index, column, selected, type); the selected row is three rows tall, to hold its details.
 */
public final class PlayerList {
    /** Height of one row in pixels (setItemHeight). */
    public static int rowHeight;
    public int selected;
    public int firstVisible;
    private int type;
    private int itemCount;
    private int[] columnWidths;
    private int x;
    private int y;
    private int width;
    private int visibleRows;
    private RegionListener listener;

    public PlayerList(int type, int rows, int columns, RegionListener listener) {
        this.type = type;
        this.listener = listener;
        setGrid(rows, columns);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public void setGrid(int rows, int columns) {
        this.itemCount = rows;
        this.columnWidths = new int[columns];
    }

    public void setItemHeight(int height) {
        rowHeight = height;
    }

    public void setVisibleRows(int rows) {
        this.visibleRows = rows;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public void setColumnWidth(int column, int percent) {
        this.columnWidths[column] = percent;
    }

    public int size() {
        return this.itemCount;
    }

    /** Selects item index and scrolls the window so that it is visible. */
    public void select(int index) {
        this.selected = index;
        if (index < this.firstVisible) {
            this.firstVisible = index;
        } else if (index >= this.firstVisible + this.visibleRows) {
            this.firstVisible = index - this.visibleRows + 1;
        }
    }

    /** The selected item, or -1 when the list is empty. */
    public int getSelected() {
        return (this.itemCount > 0) ? this.selected : -1;
    }

    public void moveDown(boolean wrap) {
        if (this.itemCount > 0) {
            select(HauntedGameCanvas.nextIndex(this.selected, this.itemCount, wrap));
        }
    }

    public void moveUp(boolean wrap) {
        if (this.itemCount > 0) {
            select(HauntedGameCanvas.prevIndex(this.selected, this.itemCount, wrap));
        }
    }

    public void paint() {
        int top = this.y;
        for (int i = this.firstVisible; i < this.itemCount && i < this.firstVisible + this.visibleRows; i++) {
            int height = (i == this.selected) ? rowHeight * 3 : rowHeight;
            int left = this.x;
            for (int c = 0; c < this.columnWidths.length; c++) {
                int w = (this.width * this.columnWidths[c]) / 100;
                this.listener.onRegionChanged(left, top, w, height, i, c, i == this.selected, this.type);
                left += w;
            }
            top += height;
        }
    }
}
