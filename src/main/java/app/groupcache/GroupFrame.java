/*
 * Decodes one frame group from a byte record into parallel per-part arrays and draws it as a stack
 * of parts taken from nine static BinLoader caches. load must run before draw, since it fills the
 * part count, the size, the offset and each part's sprite index, cache id, mode, parameter and
 * position. draw aligns the origin from the anchor bits, then renders the parts, fetching each
 * part's loader through getCache. The static loadCache, fillCache and clearCache methods manage
 * those caches by id 0 to 8, and the static loader field is shared by every instance and
 * overwritten for each part.
 */
package app.groupcache;

import app.engine.io.BinLoader;

import app.data.Entity;
import app.graphics.ImageUtil;
import game.BattleScreen;
import game.GameScreen;

public final class GroupFrame
{
    private int frameCount;
    public int width;
    public int height;
    protected int offset;
    private int[] spriteIds;
    private int[] xs;
    private int[] ys;
    private int[] cacheIds;
    protected int id = 0;
    /**
     * Shared by all instances: draw overwrites it with each part's cache before loading the frame,
     * and reset sets it to null.
     */
    private static BinLoader loader = null;
    private int[] modes;
    private int[] params;
    private int[] extras;
    
    protected GroupFrame(int id)
    {
        this.id = id;
    }
    
    /**
     * Drops the part arrays and the size so an evicted group holds no decoded sprite or position
     * data.
     */
    protected final void reset()
    {
        frameCount = 0;
        width = 0;
        height = 0;
        spriteIds = null;
        xs = null;
        ys = null;
        loader = null;
        cacheIds = null;
    }
    
    protected final void draw(int x, int y, int anchor, int transform, int paletteId, int partialFrames)
    {
        boolean swapWH = false;
        // Transforms 4 to 7 are treated as swapping width and height when aligning.
        if (transform == 7 || transform == 4 || transform == 6 || transform == 5)
        {
            swapWH = true;
        }
        // Anchor bits: 32 moves the origin up by the full height, 8 moves it left by the full
        // width, and 1 and 2 centre it horizontally and vertically. Example: width 40, height 20,
        // anchor 3 and transform 0 give x -= 20 and y -= 10; transform 5 gives x -= 10 and y -=
        // 20.
        if ((anchor & 32) == 32)
        {
            y -= swapWH ? width : height;
        }
        if ((anchor & 8) == 8)
        {
            x -= swapWH ? height : width;
        }
        if ((anchor & 1) == 1)
        {
            x -= swapWH ? height >> 1 : width >> 1;
        }
        if ((anchor & 2) == 2)
        {
            y -= swapWH ? width >> 1 : height >> 1;
        }
        int i = 0;
        int tmpFrameIdx = 0;
        int effect = -1;
        byte palette = (byte) paletteId;
        
        // Parts are drawn from the last record to the first, so the first record is drawn last.
        for (i = frameCount - 1; i >= 0; i--)
        {
            int param = partialFrames;
            loader = getCache(cacheIds[i]);
            // The low 12 bits of the sprite id select the frame inside the cache; bits 12 to 14
            // are passed on to drawAligned.
            tmpFrameIdx = spriteIds[i] & 4095;
            
            effect = modes[i];
            
            switch (effect)
            {
                case 0:
                    //normal,do nothing
                    break;
                // Mode 2 parts are skipped whenever Entity.effectTimer has reached 9 or more.
                case 2:
                    if (Entity.effectTimer >= 9)
                    {
                        continue;
                    }
                    break;
                case -1:
                    break;
                case 1:
                    // Mode 1 replaces the caller's partialFrames with the part's stored parameter
                    // byte.
                    param = params[i];
                    break;
            }
            int acc = 0;// vertical shift of the part, chosen by the HUD direction
            if (Entity.matchesPart(cacheIds[i], tmpFrameIdx))
            {
                switch (BattleScreen.hud.direction)
                {
                    case 1:
                    case 5:
                    case 6:
                        acc = 5;
                        break;
                    case 2:
                    case 7:
                    case 8:
                        acc = -5;
                        break;
                    case 3:
                    case 4:
                    case 9:
                    default:
                        acc = 0;
                        break;
                }
            }
            // Parts that Entity.matchesPart flags are drawn only when GameScreen.forceDraw is set,
            // and only they get the vertical shift.
            if (!Entity.matchesPart(cacheIds[i], tmpFrameIdx) || GameScreen.forceDraw)
            {
                loader.loadFrame(tmpFrameIdx, palette, param);
                ImageUtil.drawAligned(loader.image, xs[i], ys[i], x, y + acc, width, height, spriteIds[i] >> 12 & 7, transform);
            }
        }
    }
    
    protected final void load(byte[] data, int start)
    {
        
        int pos = 0;
        int tmp = 0;
        try
        {
            pos = start;
            
            // Big-endian record header of ten bytes: part count, width, height, two skipped bytes,
            // then a signed offset.
            frameCount = readShortValue(data, pos);
            pos += 2;
            width = readShortValue(data, pos);
            pos += 2;
            height = readShortValue(data, pos);
            pos += 2;
            pos += 2;
            offset = readShort(data, pos);
            pos += 2;
            
            spriteIds = new int[frameCount];
            xs = new int[frameCount];
            ys = new int[frameCount];
            cacheIds = new int[frameCount];
            
            modes = new int[frameCount];
            extras = new int[frameCount];
            params = new int[frameCount];
            
            // Each part takes 8 bytes when its mode byte is -1 and 9 otherwise: sprite id (2),
            // cache id (1), mode (1), optional parameter (1), x (2), y (2).
            for (int i = 0; i < frameCount; i++)
            {
                spriteIds[i] = readShortValue(data, pos);
                pos += 2;
                tmp = data[pos] & 255;
                cacheIds[i] = tmp;
                pos++;
                // The mode byte stays signed so that -1 can mark parts without a parameter, while
                // the cache id is read unsigned, 0 to 255.
                modes[i] = data[pos];
                pos++;
                
                params[i] = -1;
                extras[i] = 0;
                // every mode except -1 carries one extra parameter byte
                if (modes[i] != -1)
                {
                    tmp = data[pos] & 255;
                    params[i] = tmp;
                    pos++;
                }
                
                xs[i] = readShort(data, pos);
                pos += 2;
                ys[i] = readShort(data, pos);
                pos += 2;
            }
        }
        catch (Exception e)
        {
            // A truncated record stops parsing and prints the exception; parts not yet read keep
            // their zero defaults.
            e.printStackTrace();
        }
    }
    
    /**
     * Combines two bytes big-endian into a signed 16-bit value; for example 0xFF, 0xFE give -2 and
     * 0x01, 0x2C give 300.
     */
    private static short readShort(byte[] data, int offset)
    {
        return (short) (data[offset] << 8 | data[offset + 1] & 255);
    }
    
    /**
     * Returns the same signed value widened to int, so header fields above 32767 come back
     * negative.
     */
    private static int readShortValue(byte[] data, int offset)
    {
        return readShort(data, offset);
    }
    
    private static BinLoader cache0;
    private static BinLoader cache1;
    private static BinLoader cache2;
    private static BinLoader cache3;
    private static BinLoader cache4;
    private static BinLoader cache5;
    private static BinLoader cache6;
    private static BinLoader cache7;
    private static BinLoader cache8;
    
    /**
     * Ids 0 and 2 to 8 return their cache field, which is null until loadCache succeeds for that
     * id; id 1 and any other id return null.
     */
    public static BinLoader getCache(int id)
    {
        switch (id)
        {
            case 0:
                return cache0;
            case 1:
                return null;
            case 2:
                return cache2;
            case 3:
                return cache3;
            case 4:
                return cache4;
            case 5:
                return cache5;
            case 6:
                return cache6;
            case 7:
                return cache7;
            case 8:
                return cache8;
            default:
                return null;
        }//end switch
    }
    
    // preloads every frame of one cache with the default palette
    public static void fillCache(int id, byte paletteId, int colors)
    {
        if (getCache(id) == null)
        {
            return;
        }
        
        // These counts match the sizes passed to BinLoader.open in loadCache, except for id 2,
        // which is opened with -1; id 1 never gets here because getCache returns null for it.
        int frames = 0;
        switch (id)
        {
            case 0:
                frames = 116;
                break;
            case 1:
                frames = 22;
                break;
            case 2:
                frames = 56;
                break;
            case 3:
                frames = 40;
                break;
            case 4:
                frames = 20;
                break;
            case 5:
                frames = 41;
                break;
            case 6:
                frames = 101;
                break;
            case 7:
                frames = 32;
                break;
            case 8:
                frames = 83;
                break;
        }
        
        for (int i = 0; i < frames; i++)
        {
            getCache(id).loadFrame(i, (byte) -1, 100);
        }
    }
    
    /**
     * Opens the named file for one cache id; if opening throws, the error is swallowed and the
     * field keeps its previous value. Id 1 opens nothing.
     */
    public static void loadCache(int id)
    {
        try
        {
            switch (id)
            {
                case 0:
                    cache0 = BinLoader.open("grp_p_bs", 116);
                    break;
                case 1:
                    break;
                case 2:
                    cache2 = BinLoader.open("grp_p_dj", -1);
                    break;
                case 3:
                    cache3 = BinLoader.open("grp_p_fm", 40);
                    break;
                case 4:
                    cache4 = BinLoader.open("grp_p_js", 20);
                    break;
                case 5:
                    cache5 = BinLoader.open("grp_p_pub", 41);
                    break;
                case 6:
                    cache6 = BinLoader.open("grp_p_zj", 101);
                    break;
                case 7:
                    cache7 = BinLoader.open("grp_p_zd", 32);
                    break;
                case 8:
                    cache8 = BinLoader.open("grp_p_zjzd", 83);
                    break;
            }
        }
        catch (Exception e)
        {
        }
        
    }
    
    /**
     * Tries ids 0 to 8 in order; because loadCache catches its own errors, a failure on one id
     * does not stop the rest.
     */
    public static void loadAll()
    {
        try
        {
            for (int i = 0; i <= 8; i++)
            {
                loadCache(i);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Calls clear on an existing cache, and only when clear is true also nulls its field, so
     * getCache reports it missing until loadCache runs again.
     */
    public static void clearCache(int id, boolean clear)
    {
        if (getCache(id) == null)
        {
            return;
        }
        getCache(id).clear();
        if (!clear)
        {
            return;
        }
        switch (id)
        {
            case 0:
                cache0 = null;
                break;
            case 1:
                cache1 = null;
                break;
            case 2:
                cache2 = null;
                break;
            case 3:
                cache3 = null;
                break;
            case 4:
                cache4 = null;
                break;
            case 5:
                cache5 = null;
                break;
            case 6:
                cache6 = null;
                break;
            case 7:
                cache7 = null;
                break;
            case 8:
                cache8 = null;
                break;
        }
        
    }
    
    /**
     * Applies clearCache with the same flag to every id from 0 to 8.
     */
    public static void clearAll(boolean clear)
    {
        for (int i = 0; i <= 8; i++)
        {
            clearCache(i, clear);
        }
    }
    
    
}
