/*
 * Renders a TextPanel through CanvasState.graphics in two ways. draw shows a window of lines,
 * sized to the panel's height, that the up/down keys scroll, with a proportional bar at the right
 * edge. render paints every laid-out line, with optional clipping and shadow and a bar behind one
 * selected line. Both pass each line to drawLine, which splits the line at the panel's colour mark
 * and alternates the two colours. drawText then adds a second pass one pixel to the right for
 * bold.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.sound.CanvasState;

// Draws a TextPanel: the scrolling text box (draw) or laid-out dialog lines (render)
public final class ButtonRenderer
{
    // Text box at (x,y) in the panel's size; up/down (or 2/8) scroll a line; a bar shows the position
    public void draw(TextPanel p, int x, int y, int anchor)
    {
        // Called for its side effects and its result is ignored: it stores bold, forces a relayout
        // when the outlined style changed, and makes sure lines exist for the panel width before
        // they are read below.
        p.isAllTextSeen(true, 0, p.bold, p.lineGap);
        int pitch = TextUtil.getLineHeight(true, 0) + p.lineGap;
        int visible = p.visibleLines(true, 0, p.lineGap);
        // Scrolling runs before drawing, so this frame already shows the moved window; scroll
        // clamps top to 0..count-visible.
        switch (CanvasState.pressedKey)
        {
        case -1:
        case 50:
            p.scroll(-1, visible);
            break;
        case -2:
        case 56:
            p.scroll(1, visible);
            break;
        }
        // Left edge of the box from the horizontal anchor bits, e.g. width 200 at x 120 with
        // HCENTER gives left 20, with RIGHT gives -80.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - p.width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - p.width : x;
        Graphics g = CanvasState.graphics;
        int count = p.getLineCount();
        // The second test stops early on a last page shorter than visible.
        for (int i = 0; i < visible && p.top + i < count; i++)
        {
            drawLine(p, p.lines[p.top + i], left, y + i * pitch, Graphics.TOP | Graphics.LEFT);
        }
        // The bar appears only when the text overflows, which also keeps count - visible above
        // zero for the division below.
        if (count > visible)
        {
            int barH = p.height * visible / count;
            // Example: height 100, visible 5, count 20 gives barH 25; at the last top (15) barY is
            // y + 75*15/15 = y + 75, so the bar ends at the box bottom.
            int barY = y + (p.height - barH) * p.top / (count - visible);
            g.setColor(p.color);
            g.fillRect(left + p.width - 3, barY, 2, barH);
        }
    }

    // All laid-out lines from (x,y), pitch getLineHeight(outlined, n); sel marks one line with a bar inset by gap
    public void render(TextPanel p, int x, int y, int anchor, boolean outlined, int n, boolean shadow, boolean clip, int gap, SelectionState sel)
    {
        Graphics g = CanvasState.graphics;
        int pitch = TextUtil.getLineHeight(outlined, n);
        int count = p.getLineCount();
        // The clip is saved here and restored at the end because clipRect can only narrow it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip)
        {
            g.clipRect(0, y, 240, count * pitch);
        }
        for (int i = 0; i < count; i++)
        {
            int ly = y + i * pitch;
            if (sel != null && sel.index == i)
            {
                g.setColor(p.highlightColor);
                // Selection bar spans the 240 px width less gap on each side, e.g. gap 10 gives x
                // 10, width 220.
                g.fillRect(gap, ly, 240 - (gap << 1), pitch);
            }
            if (shadow)
            {
                // Shadow is drawn first in colour 0, one pixel down and right, with the marks
                // stripped, so the real line covers it.
                g.setColor(0);
                g.drawString(p.strip(p.lines[i]), x + 1, ly + 1, anchor);
            }
            drawLine(p, p.lines[i], x, ly, anchor);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // One line; the panel's colour marks switch between its colour and the highlight colour
    private void drawLine(TextPanel p, String line, int x, int y, int anchor)
    {
        Graphics g = CanvasState.graphics;
        if (p.colourMark == null || line.indexOf(p.colourMark) < 0)
        {
            g.setColor(p.color);
            drawText(p, line, x, y, anchor);
            return;
        }
        // Width is measured on the stripped text, so the marks do not shift a centred or
        // right-aligned line.
        int width = TextUtil.stringWidth(p.strip(line), p.outlined);
        int left = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
        // Keeps only the vertical anchor bits; with none set, TOP is used, because each part is
        // drawn LEFT-anchored from its own x.
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        String[] parts = app.sound.RecordFile.split(line, p.colourMark);
        for (int i = 0; i < parts.length; i++)
        {
            // Even parts (before the first mark, after the second…) use the panel colour, odd
            // parts the highlight colour: for text, mark, word, mark, more, only word is
            // highlighted.
            g.setColor(i % 2 == 0 ? p.color : p.highlightColor);
            drawText(p, parts[i], left, y, Graphics.LEFT | (v == 0 ? Graphics.TOP : v));
            left += TextUtil.stringWidth(parts[i], false);
        }
    }

    private void drawText(TextPanel p, String s, int x, int y, int anchor)
    {
        TextUtil.drawStringInFont(s, x, y, anchor, p.outlined);
        if (p.bold)
        {
            // Bold is faked by redrawing one pixel right without the outline.
            TextUtil.drawStringInFont(s, x + 1, y, anchor, false);
        }
    }
}
