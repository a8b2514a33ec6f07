/*
 * Checks that a pack's data joins its entries in order up to the first absent index, and that
 * offsets stay readable after release.
 */
package app.engine.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// test pack /tpack: 0 = "ab", 1 = "cde", 2 = "f" (no 3)
public class BinLoaderTest
{
    @Test
    public void dataConcatenatesEntriesUpToTheFirstMissing() throws Exception
    {
        BinLoader pack = BinLoader.open("tpack", 0);
        assertEquals("abcdef", new String(pack.getData(), "UTF-8"));
        // Offsets are running sums of entry lengths: 0, then 2 after "ab", then 2 + 3 = 5.
        assertEquals(0, pack.getOffset(0));
        assertEquals(2, pack.getOffset(1));
        assertEquals(5, pack.getOffset(2));
        assertEquals('c', pack.getStream(1).readByte());
        assertNull(pack.getStream(3));
        pack.release();
        assertEquals(5, pack.getOffset(2));
    }
}
