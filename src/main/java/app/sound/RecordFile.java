/*
 * Reads a whole byte stream into memory, decodes it as UTF-8 and keeps it as an array of lines for
 * lookup by index. split then breaks one line into fields. load must run before getLine, and count
 * always equals the number of stored lines.
 */
package app.sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import app.data.Widget;

// A text table: UTF-8, one row a line, fields split on '|'
public final class RecordFile
{
    public int count;
    private String[] lines = new String[0];

    // Reads the whole table; the caller closes the stream
    public void load(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        // A leading byte-order mark is dropped so that the first field of the first row compares
        // equal to plain text.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF')
        {
            text = text.substring(1);
        }
        Vector rows = new Vector();
        int start = 0;
        // Lines end at '\n' and a trailing '\r' is cut, so CRLF and LF files give the same rows. A
        // final newline adds no empty row, but a blank line in the middle does: "a\n\nb" gives
        // three rows.
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String row = text.substring(start, end);
            if (row.endsWith("\r"))
            {
                row = row.substring(0, row.length() - 1);
            }
            rows.addElement(row);
            start = end + 1;
        }
        lines = new String[rows.size()];
        rows.copyInto(lines);
        count = lines.length;
    }

    public String getLine(int row)
    {
        // An index outside 0..count-1 throws instead of returning null.
        return lines[row];
    }

    // Plain split keeping empty fields
    public static String[] split(String s, String delim)
    {
        return Widget.split(s, delim);
    }
}
