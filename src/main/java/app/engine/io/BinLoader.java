package app.engine.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.graphics.ImageUtil;
import game.GameScreen;

// A resource pack: the jar folder /<name>/, entry i is the file /<name>/<i>
public final class BinLoader
{
    private final String name;
    // Decoded-image cache size: -1 one slot per entry, 0 no cache
    private final int capacity;
    private Hashtable cache = new Hashtable();
    private Vector order = new Vector();
    private byte[] data;
    private int[] offsets;
    private boolean keep;

    // The image most recently produced by getImage/loadFrame
    public Image image;

    private BinLoader(String name, int capacity)
    {
        this.name = name;
        this.capacity = capacity;
    }

    public static BinLoader open(String name, int cacheSize)
    {
        return new BinLoader(name, cacheSize);
    }

    private String path(int index)
    {
        return new StringBuffer().append('/').append(name).append('/').append(index).toString();
    }

    // Stream over entry index, null when the entry is missing
    public DataInputStream getStream(int index)
    {
        InputStream in = BinLoader.class.getResourceAsStream(path(index));
        return in == null ? null : new DataInputStream(in);
    }

    // Bytes of entry index; null when missing
    private byte[] readEntry(int index)
    {
        InputStream in = getStream(index);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public Image getImage(int index)
    {
        return loadFrame(index, (byte) -1, 100);
    }

    // Entry index recoloured with GameScreen.palettes[paletteId] (-1 = as is) at alpha percent
    public Image loadFrame(int index, byte paletteId, int alpha)
    {
        Integer key = new Integer(index | (paletteId + 1) << 16 | alpha << 24);
        Image img = (Image) cache.get(key);
        if (img == null)
        {
            byte[] png = readEntry(index);
            if (png == null)
            {
                image = null;
                return null;
            }
            if (paletteId >= 0 && hasPalette(png))
            {
                img = GameScreen.palettes[paletteId].apply(png);
            }
            else
            {
                img = Image.createImage(png, 0, png.length);
            }
            if (img != null && alpha < 100)
            {
                img = ImageUtil.withAlpha(img, alpha);
            }
            remember(key, img);
        }
        image = img;
        return img;
    }

    private void remember(Integer key, Image img)
    {
        if (img == null || capacity == 0)
        {
            return;
        }
        if (capacity > 0 && order.size() >= capacity)
        {
            cache.remove(order.elementAt(0));
            order.removeElementAt(0);
        }
        cache.put(key, img);
        order.addElement(key);
    }

    // True when the PNG has a PLTE chunk (only those can be recoloured)
    private static boolean hasPalette(byte[] png)
    {
        int pos = 8;
        while (pos + 8 <= png.length)
        {
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E')
            {
                return true;
            }
            int len = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | (png[pos + 3] & 0xFF);
            pos += len + 12;
        }
        return false;
    }

    // Entries 0,1,2,... concatenated up to the first missing one
    public byte[] getData()
    {
        if (data == null)
        {
            Vector parts = new Vector();
            int total = 0;
            for (int i = 0;; i++)
            {
                byte[] entry = readEntry(i);
                if (entry == null)
                {
                    break;
                }
                parts.addElement(entry);
                total += entry.length;
            }
            byte[] all = new byte[total];
            int[] starts = new int[parts.size() + 1];
            int pos = 0;
            for (int i = 0; i < parts.size(); i++)
            {
                byte[] entry = (byte[]) parts.elementAt(i);
                starts[i] = pos;
                System.arraycopy(entry, 0, all, pos, entry.length);
                pos += entry.length;
            }
            starts[parts.size()] = pos;
            offsets = starts;
            data = all;
        }
        return data;
    }

    // Start of entry index inside getData()
    public int getOffset(int index)
    {
        getData();
        return offsets[index];
    }

    // Drops the decoded images, keeps the pack data
    public void clear()
    {
        cache = new Hashtable();
        order = new Vector();
        image = null;
    }

    // Drops the raw pack data unless kept; decoded images stay (read again on demand)
    public void release()
    {
        if (!keep)
        {
            data = null;
            offsets = null;
        }
    }

    public void setKeep(boolean keep)
    {
        this.keep = keep;
    }

    // Inactive: the raw data may be freed now
    public void setActive(boolean active)
    {
        if (!active)
        {
            release();
        }
    }

    public void close()
    {
        clear();
        keep = false;
        release();
    }

    public void close(boolean gc)
    {
        close();
        if (gc)
        {
            System.gc();
        }
    }
}
