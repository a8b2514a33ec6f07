package lib.kit.res;

import javax.microedition.lcdui.Image;

import app.sound.SoundPlayer;

// A recolouring of an indexed PNG: listed palette colours remapped, or every entry filled with one colour
public final class Palette
{
    private final int[] from;
    private final int[] to;
    private final int color;

    public Palette(int[] from, int[] to)
    {
        this.from = from;
        this.to = to;
        this.color = -1;
    }

    public Palette(int color)
    {
        this.from = null;
        this.to = null;
        this.color = color;
    }

    // Decodes the PNG bytes recoloured (the array is changed in place)
    public Image apply(byte[] png)
    {
        if (from == null)
        {
            return SoundPlayer.fillColor(png, color);
        }
        return SoundPlayer.remapPalette(png, from, to);
    }
}
