/*
 * Keeps a fixed number of GroupFrame records decoded from one binary file and draws whichever one
 * was looked up last. getGroup picks the current frame by reusing a cached slot, filling the first
 * empty slot, or evicting one round-robin. drawFrame, getWidth, getHeight and getOffset then act
 * on that current frame. All state is static, so every instance shares one loader and one table,
 * and building a new instance replaces them.
 */
package app.groupcache;

import app.engine.io.BinLoader;

public class GroupCache
{
    private static GroupFrame[] groups;
    private static GroupFrame current;
    private static int size = 0;
    private static int nextSlot = 0;
    private static BinLoader loader;
    public static boolean dirty = false;
    
    /**
     * If opening the file throws, the error is swallowed and the loader keeps its previous value;
     * size also fixes the length of the slot table.
     */
    public GroupCache(String file, int size)
    {
        try
        {
            loader = BinLoader.open(file, size);
        }
        catch (Exception e)
        {
        }
        GroupCache.size = size;
        groups = new GroupFrame[size];
        current = null;
    }
    
    public static void clear()
    {
        loader.clear();
        for (int i = 0; i < groups.length; i++)
        {
            groups[i] = null;
        }
    }
    
    public final void drawFrame(int x, int y, int anchor, int transform)
    {
        if (current == null)
        {
            return;
        }
        current.draw(x, y, anchor, transform, -1, 100);
    }
    
    /**
     * Clears the dirty flag on every call, even when nothing is current; the palette id is
     * narrowed to a byte before drawing.
     */
    public final void drawFrame(int x, int y, int anchor, int transform, int paletteId, int partialFrames)
    {
        dirty = false;
        if (current == null)
        {
            return;
        }
        current.draw(x, y, anchor, transform, (byte) paletteId, partialFrames);
    }
    
    public final int getWidth()
    {
        if (current != null)
        {
            return current.width;
        }
        else
        {
            return -1;
        }
    }
    
    public final int getHeight()
    {
        if (current != null)
        {
            return current.height;
        }
        else
        {
            return -1;
        }
    }
    
    public final int getOffset()
    {
        if (current != null)
        {
            return current.offset;
        }
        else
        {
            return 0;
        }
    }
    
    public final GroupFrame getGroup(int spriteId)
    {
        if (current != null && current.id == spriteId)
        {
            return current;
        }
        // Cached slots are searched before anything is loaded, so a repeated id is decoded only
        // once.
        for (int i = 0; i < size; i++)
        {
            if (groups[i] != null && groups[i].id == spriteId)
            {
                return current = groups[i];
            }
        }
        for (int i = 0; i < size; i++)
        {
            if (groups[i] == null)
            {
                groups[i] = new GroupFrame(spriteId);
                groups[i].load(loader.getData(), loader.getOffset(spriteId));
                return current = groups[i];
            }
        }
        current = null;
        current = new GroupFrame(spriteId);
        current.load(loader.getData(), loader.getOffset(spriteId));
        
        // all slots used: evict the oldest one in round-robin order
        groups[nextSlot].reset();
        groups[nextSlot] = null;
        groups[nextSlot] = current;
        
        // Moves the eviction pointer forward with wraparound: with size 3 and nextSlot 2, the next
        // eviction goes to slot 0.
        nextSlot++;
        nextSlot %= size;
        return current;
    }
    
}
