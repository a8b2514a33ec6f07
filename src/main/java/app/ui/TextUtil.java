package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.sound.CanvasState;
import lib.kit.lang.TextIndex;
import moregame.ui.ChallengeScreen;

// Text drawing with CanvasState.font; style flag true = outlined (1 px contrasting outline)
public final class TextUtil
{
    // Font substitutions from txt 0
    public static TextIndex index;

    // Height of one line of the style plus n px spacing
    public static int getLineHeight(boolean outlined, int n)
    {
        return CanvasState.fontHeight + (outlined ? 2 : 0) + n;
    }

    public static int stringWidth(String s, boolean outlined)
    {
        return CanvasState.font.stringWidth(s) + (outlined ? 2 : 0);
    }

    // Draws with the current colour of CanvasState.graphics
    public static void drawString(String s, int x, int y, int anchor)
    {
        drawStringInFont(s, x, y, anchor, false);
    }

    public static void drawStringInFont(String s, int x, int y, int anchor, boolean outlined)
    {
        if (s == null)
        {
            return;
        }
        Graphics g = CanvasState.graphics;
        String text = index != null ? index.apply(s) : s;
        int color = g.getColor();
        // the outline contrasts the text: dark around light text, white around dark text
        int light = ((color >> 16 & 0xFF) * 3 + (color >> 8 & 0xFF) * 6 + (color & 0xFF)) / 10;
        ChallengeScreen.drawOutlinedText(g, text, x, y, anchor, color, !outlined ? color : light >= 96 ? 0 : 0xFFFFFF);
    }

    // Splits on delim, then wraps each piece to maxWidth px
    public static String[] split(String s, String delim, int maxWidth, boolean outlined)
    {
        Vector out = new Vector();
        String[] pieces = app.sound.RecordFile.split(s, delim);
        for (int i = 0; i < pieces.length; i++)
        {
            wrap(pieces[i], maxWidth, outlined, out);
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    // Appends the lines of s wrapped to maxWidth (a character at a time, words kept when possible)
    static void wrap(String s, int maxWidth, boolean outlined, Vector out)
    {
        if (s.length() == 0)
        {
            out.addElement(s);
            return;
        }
        int start = 0;
        while (start < s.length())
        {
            int end = start + 1;
            while (end < s.length() && stringWidth(s.substring(start, end + 1), outlined) <= maxWidth)
            {
                end++;
            }
            if (end < s.length())
            {
                int space = s.lastIndexOf(' ', end);
                if (space > start && s.charAt(end) != ' ')
                {
                    end = space + 1;
                }
            }
            out.addElement(s.substring(start, end));
            start = end;
        }
    }
}
