/*
 * Loads string pairs from a pipe-separated table and rewrites text by replacing each first string
 * with its second. Until load runs, the empty arrays make apply return its input unchanged.
 */
package lib.kit.lang;

import java.io.DataInputStream;
import java.io.IOException;

import app.sound.RecordFile;

// txt 0: text substitutions for the handset font, rows "from|to" (e.g. glyphs the font lacks)
public final class TextIndex
{
    private String[] from = new String[0];
    private String[] to = new String[0];

    public void load(DataInputStream in) throws IOException
    {
        RecordFile table = new RecordFile();
        table.load(in);
        in.close();
        String[] f = new String[table.count];
        String[] t = new String[table.count];
        int n = 0;
        for (int i = 0; i < table.count; i++)
        {
            String[] cols = RecordFile.split(table.getLine(i), "|");
            // Rows with fewer than two fields or an empty first field are dropped. An empty source
            // string would match at every position without advancing the search. The kept pairs
            // are packed into the first n slots.
            if (cols.length >= 2 && cols[0].length() > 0)
            {
                f[n] = cols[0];
                t[n] = cols[1];
                n++;
            }
        }
        from = new String[n];
        to = new String[n];
        System.arraycopy(f, 0, from, 0, n);
        System.arraycopy(t, 0, to, 0, n);
    }

    // s with every listed substring replaced
    public String apply(String s)
    {
        // Pairs apply in table order, each to the output of the ones before it. With pairs a→b
        // then b→c, "a" becomes "c".
        for (int i = 0; i < from.length; i++)
        {
            int at = s.indexOf(from[i]);
            if (at < 0)
            {
                continue;
            }
            StringBuffer sb = new StringBuffer();
            int start = 0;
            while (at >= 0)
            {
                sb.append(s.substring(start, at)).append(to[i]);
                // The search resumes after the replaced match, so a pair never rescans its own
                // output. Overlapping matches count once: "aaa" with aa→x gives "xa".
                start = at + from[i].length();
                at = s.indexOf(from[i], start);
            }
            sb.append(s.substring(start));
            s = sb.toString();
        }
        return s;
    }
}
