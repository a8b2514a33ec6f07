package app.ui;

import java.util.Vector;

// A block of text laid out in lines inside a box, scrolled a line at a time
public final class TextPanel
{
    int color = 0xFFFFFF;
    int highlightColor = 0xFFFF00;
    String text = "";
    int width = 240;
    int height = 320;
    int lineGap = 2;
    // First visible line
    int top;
    String[] lines;
    // Marker that switches to/from the highlight colour inside a line (null = none)
    String colourMark;
    boolean outlined;
    boolean bold;
    /**
     * -1 forces the next ensureLayout to lay the text out again.
     */
    private int laidWidth = -1;

    public void setColor(int rgb)
    {
        color = rgb;
    }

    public void setText(String s)
    {
        text = s == null ? "" : s;
        top = 0;
        laidWidth = -1;
    }

    public void setSize(int w, int h)
    {
        width = w;
        height = h;
        laidWidth = -1;
    }

    public void setLineGap(int px)
    {
        lineGap = px;
    }

    public int getLineCount()
    {
        return lines == null ? 0 : lines.length;
    }

    // Wraps the text to width, at most maxHeightPx of lines; breakMark is a forced line break,
    // colourMark toggles the highlight colour. keepMarks leaves the colour marks in the text as written.
    public void layout(int width, int maxHeightPx, boolean outlined, String breakMark, String colourMark, boolean bold, boolean keepMarks)
    {
        this.outlined = outlined;
        this.bold = bold;
        // With keepMarks the mark is dropped, so marks are laid out and drawn as plain text.
        this.colourMark = keepMarks ? null : colourMark;
        Vector out = new Vector();
        String[] paragraphs = TextUtil.split(text, "\n", 100000, outlined);
        for (int i = 0; i < paragraphs.length; i++)
        {
            String[] parts = breakMark == null ? new String[] { paragraphs[i] } : app.sound.RecordFile.split(paragraphs[i], breakMark);
            for (int j = 0; j < parts.length; j++)
            {
                wrapMarked(parts[j], width, out);
            }
        }
        int lineH = TextUtil.getLineHeight(outlined, 0);
        // maxHeightPx 0 means no limit; e.g. 100 px with 16 px lines keeps 6 lines. A zero line
        // height is treated as 1.
        int max = maxHeightPx / (lineH > 0 ? lineH : 1);
        int n = out.size();
        if (maxHeightPx > 0 && n > max)
        {
            n = max;
        }
        lines = new String[n];
        for (int i = 0; i < n; i++)
        {
            lines[i] = (String) out.elementAt(i);
        }
        top = 0;
        // Records the width so ensureLayout can skip redoing the layout.
        laidWidth = width;
    }

    // Wraps a line measuring it without the colour marks
    private void wrapMarked(String s, int w, Vector out)
    {
        if (colourMark == null || s.indexOf(colourMark) < 0)
        {
            TextUtil.wrap(s, w, outlined, out);
            return;
        }
        int start = 0;
        while (start < s.length())
        {
            // Wraps greedily by character. Each line takes at least one character even if it is
            // wider than w, so the loop always advances.
            int end = start + 1;
            while (end < s.length() && TextUtil.stringWidth(strip(s.substring(start, end + 1)), outlined) <= w)
            {
                end++;
            }
            out.addElement(s.substring(start, end));
            start = end;
        }
    }

    /**
     * Removes every colour mark, for measuring and for the shadow.
     */
    String strip(String s)
    {
        if (colourMark == null)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        String[] parts = app.sound.RecordFile.split(s, colourMark);
        for (int i = 0; i < parts.length; i++)
        {
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    // Lays the text out for the box (scrollable, no height limit) unless done for this width
    void ensureLayout()
    {
        if (laidWidth != width || lines == null)
        {
            String mark = colourMark;
            // Passing keepMarks = (mark == null) leaves colourMark as it was; height 0 means no
            // line limit.
            layout(width, 0, outlined, null, mark, bold, mark == null);
        }
    }

    int visibleLines(boolean outlined, int n, int gap)
    {
        int pitch = TextUtil.getLineHeight(outlined, n) + gap;
        int v = height / (pitch > 0 ? pitch : 1);
        // Never below 1, so scroll and the bar's divisions always have at least one line.
        return v < 1 ? 1 : v;
    }

    void scroll(int delta, int visible)
    {
        // maxTop is negative when the text fits; the lower clamp, applied last, then keeps top at
        // 0.
        int maxTop = getLineCount() - visible;
        top += delta;
        if (top > maxTop)
        {
            top = maxTop;
        }
        if (top < 0)
        {
            top = 0;
        }
    }

    // True when the whole text has been seen (it fits, or is scrolled to its last page)
    public boolean isAllTextSeen(boolean outlined, int n, boolean bold, int gap)
    {
        this.bold = bold;
        // A change of outline changes text widths, so it forces a new layout.
        if (this.outlined != outlined)
        {
            this.outlined = outlined;
            laidWidth = -1;
        }
        ensureLayout();
        return top + visibleLines(outlined, n, gap) >= getLineCount();
    }
}
