/*
 * Opens the "ui" image pack and the UI text table on first use and warms the image cache for one
 * screen group. loadGroup opens the shared loader once, parses the texts on first use and decodes
 * the group's images so that later getImage calls find them cached. getText also loads the texts
 * on demand. The ranking images go through a second loader over the same pack.
 */
package game.scene;

import java.io.DataInputStream;
import java.util.Vector;

import app.engine.io.BinLoader;
import app.sound.RecordFile;
import app.sound.SoundManager;
import game.GameScreen;

// UI resources of the menus and result screens: the "ui" image pack and the UI text table
// (txt stream 33, rows "L|label", "R|rank title" and "T|text").
public final class ResourceBank
{
    private static final int UI_TEXT_STREAM = 33;
    // Images preloaded by loadGroup(group): group 1 = menus, group 6 = battle help
    private static final int[][] GROUP_IMAGES = { {}, { 18, 29, 46, 47, 48, 50 }, {}, {}, {}, {}, { 33, 34, 35 } };
    // Ranking screen images (uiImages)
    private static final int RANK_FIRST = 36;
    /**
     * RANK_LAST - RANK_FIRST + 1 = 10 becomes the rank loader's cache capacity, so all ten ranking
     * images fit without evicting one another.
     */
    private static final int RANK_LAST = 45;

    public static BinLoader images;
    public static BinLoader sprites;
    public static BinLoader uiImages;
    public static String[] labelNames;
    public static String[] rankLabels;
    public static ResourceBank soundBank = new ResourceBank();
    private static String[] texts;

    public static void loadGroup(int group)
    {
        if (images == null)
        {
            // With capacity 60, the 61st decoded image evicts the oldest one. sprites points to
            // this same loader.
            images = BinLoader.open("ui", 60);
            sprites = images;
        }
        if (texts == null)
        {
            loadTexts();
        }
        // An out-of-range group still gets the pack and texts loaded; only the preload is skipped.
        // Groups with empty lists preload nothing.
        if (group < 0 || group >= GROUP_IMAGES.length)
        {
            return;
        }
        for (int i = 0; i < GROUP_IMAGES[group].length; i++)
        {
            images.getImage(GROUP_IMAGES[group][i]);
        }
    }

    private static void loadTexts()
    {
        Vector labels = new Vector();
        Vector ranks = new Vector();
        Vector lines = new Vector();
        DataInputStream stream = GameScreen.getTextStream(UI_TEXT_STREAM);
        if (stream != null)
        {
            try
            {
                RecordFile reader = new RecordFile();
                reader.load(stream);
                stream.close();
                for (int row = 0; row < reader.count; row++)
                {
                    String[] cols = RecordFile.split(reader.getLine(row), "|");
                    if (cols.length < 2)
                    {
                        // Rows with fewer than two fields are skipped. Any tag other than L or R
                        // lands in texts, so getText indices count only those rows.
                        continue;
                    }
                    if (cols[0].equals("L"))
                    {
                        labels.addElement(cols[1]);
                    }
                    else if (cols[0].equals("R"))
                    {
                        ranks.addElement(cols[1]);
                    }
                    else
                    {
                        lines.addElement(cols[1]);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure keeps the rows read so far. The arrays below are built even when the
                // stream is missing, so after loadTexts they are never null, only possibly empty.
                ex.printStackTrace();
            }
        }
        labelNames = toArray(labels);
        rankLabels = toArray(ranks);
        texts = toArray(lines);
    }

    private static String[] toArray(Vector v)
    {
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public static String getText(int index)
    {
        if (texts == null)
        {
            loadTexts();
        }
        if (index < 0 || index >= texts.length)
        {
            // An out-of-range index gives an empty string instead of throwing.
            return "";
        }
        return texts[index];
    }

    // Ranking screen images: id < 0 loads them all, otherwise only image id
    public static void loadUi(int id)
    {
        if (uiImages == null)
        {
            uiImages = BinLoader.open("ui", RANK_LAST - RANK_FIRST + 1);
        }
        // A single id is not checked against the rank range. Any pack entry can be decoded here,
        // and it takes one of the ten cache slots.
        if (id >= 0)
        {
            uiImages.getImage(id);
            return;
        }
        for (int i = RANK_FIRST; i <= RANK_LAST; i++)
        {
            uiImages.getImage(i);
        }
    }

    // soundBank.playSound(id): starts sound id of the "tsnd" pack
    public final void playSound(int id)
    {
        SoundManager.playLoop(id);
    }
}
