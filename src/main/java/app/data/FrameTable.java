/*
 * Parses a pipe-separated table into four parallel static arrays, giving each actor type its
 * normal frame range and its death-animation range. RecordFile reads the whole stream first, then
 * columns 1 to 4 of each row are parsed as integers. Column 0 is never read, so the row's position
 * is the index, not the value written in the row.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;

// Sprite-sheet frames per actor type (txt stream 29). Row i = type id i:
// id|first frame|frame count|first death frame|death frame count
public final class FrameTable
{
    public static int[] bases;
    public static int[] counts;
    public static int[] deathBases;
    public static int[] deathCounts;

    /**
     * Any failure, such as a short row, a non-numeric field or a read error, is printed and
     * swallowed. Rows not yet parsed keep zeros, and if the failure comes before allocation the
     * arrays keep their previous contents, which are null on the first load.
     */
    public static void load(DataInputStream stream)
    {
        try
        {
            RecordFile reader = new RecordFile();
            reader.load(stream);
            stream.close();
            bases = new int[reader.count];
            counts = new int[reader.count];
            deathBases = new int[reader.count];
            deathCounts = new int[reader.count];
            for (int row = 0; row < reader.count; row++)
            {
                String[] cols = RecordFile.split(reader.getLine(row), "|");
                bases[row] = Integer.parseInt(cols[1]);
                counts[row] = Integer.parseInt(cols[2]);
                deathBases[row] = Integer.parseInt(cols[3]);
                deathCounts[row] = Integer.parseInt(cols[4]);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
