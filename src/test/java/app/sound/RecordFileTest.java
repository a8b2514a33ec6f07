/*
 * Checks RecordFile's line reading and field splitting.
 */
package app.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class RecordFileTest
{
    @Test
    public void rowsStripCrAndBomAndTheLastNewline() throws Exception
    {
        RecordFile t = new RecordFile();
        // The BOM and each carriage return are dropped, the empty middle line is kept, and the
        // final newline adds no fourth line.
        t.load(new DataInputStream(new ByteArrayInputStream("\uFEFF1|a\r\n\n2|\u6c49\r\n".getBytes("UTF-8"))));
        assertEquals(3, t.count);
        assertEquals("1|a", t.getLine(0));
        assertEquals("", t.getLine(1));
        assertEquals("2|\u6c49", t.getLine(2));
    }

    @Test
    public void splitKeepsEmptyFields()
    {
        // Empty fields, between separators and at the end, are kept.
        assertArrayEquals(new String[] { "1", "", "3", "" }, RecordFile.split("1||3|", "|"));
    }
}
