package moregame.ui;

// A scrolling list of rows x columns; the callback paints each visible cell (paintCell)
public final class RankList
{
    /**
     * Static: one row height shared by every list.
     */
    public static int rowHeight = 38;
    // visible rows and the first visible row
    public int total = 1;
    public int scrollPos;
    private final int listId;
    private final ShareCallback callback;
    private int mode;
    private int x, y, w;
    private int rows, cols;
    private int padding;
    private int selected = -1;
    private int[] spans = new int[] { 100 };

    public RankList(int listId, int rows, int cols, ShareCallback callback)
    {
        this.listId = listId;
        this.callback = callback;
        setItemCount(rows, cols);
    }

    public int getCount()
    {
        return rows;
    }

    public int getSelected()
    {
        // -1 for an empty list, whatever selected still holds.
        return rows == 0 ? -1 : selected;
    }

    public void moveDown(boolean wrap)
    {
        // At the last row, wrap goes to 0, otherwise the selection stays. Rows 5, selected 4,
        // wrap: 0.
        setActive(selected + 1 < rows ? selected + 1 : wrap ? 0 : selected);
    }

    public void moveUp(boolean wrap)
    {
        // At row 0, wrap goes to rows - 1. With rows 0 that is -1, which setActive keeps as -1.
        setActive(selected > 0 ? selected - 1 : wrap ? rows - 1 : selected);
    }

    // passed back to the painter as the cell state
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    // h: the caller sets the visible rows itself (setPageSize)
    public void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    public void setItemCount(int rows, int cols)
    {
        setRows(rows);
        this.cols = cols;
        spans = new int[cols];
        for (int c = 0; c < cols; c++)
        {
            // Equal integer shares with the remainder dropped: 3 columns get 33% each, 99% in all.
            spans[c] = 100 / cols;
        }
    }

    // the gap between two columns
    public void setPadding(int padding)
    {
        this.padding = padding;
    }

    // the number of visible rows
    public void setPageSize(int visibleRows)
    {
        total = visibleRows > 0 ? visibleRows : 1;
        setActive(selected);
    }

    public void setRows(int rows)
    {
        this.rows = rows;
        // Pulls the selection back in range when rows shrink: selected 7, rows 5 gives 4.
        setActive(selected < rows ? selected : rows - 1);
    }

    // the share of column col in percent of the width
    public void setSpan(int col, int percent)
    {
        spans[col] = percent;
    }

    // selects a row and scrolls it into view
    public void setActive(int index)
    {
        // An empty list selects -1 and a negative index becomes 0. An index at or above rows is
        // not clamped here.
        selected = rows == 0 ? -1 : index < 0 ? 0 : index;
        if (selected < scrollPos)
        {
            scrollPos = selected < 0 ? 0 : selected;
        }
        else if (selected >= scrollPos + total)
        {
            // Scrolls so the row is the last one visible: selected 9, total 4 gives scrollPos 6.
            scrollPos = selected - total + 1;
        }
    }

    public void paint()
    {
        // The width left after the gaps. w 100, padding 4, 3 columns: inner 92, and each 33% cell
        // is 92 * 33 / 100 = 30 wide.
        int inner = w - padding * (cols - 1);
        for (int r = scrollPos; r < rows && r < scrollPos + total; r++)
        {
            int cx = x;
            for (int c = 0; c < cols; c++)
            {
                int cw = inner * spans[c] / 100;
                // Rows are placed relative to the first visible row, rowHeight apart.
                callback.paintCell(cx, y + (r - scrollPos) * rowHeight, cw, rowHeight, r, c, r == selected, listId, mode);
                cx += cw + padding;
            }
        }
    }
}
