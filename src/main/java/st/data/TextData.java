package st.data;

import java.io.DataInputStream;
import java.io.IOException;

import app.sound.RecordFile;

// Static text tables of the "raw" pack. GameScreen.loadGameData fills the columns of streams 1, 3-6;
// load() reads stream 7, the menu texts (one row a screen, its texts split on '|').
public final class TextData
{
    // Stream 1: achievements (id|name|description|reward type|reward amount)
    public static byte[] mainIds;
    public static String[] mainNames;
    public static String[] mainDescs;
    public static byte[] mainTypes;
    public static short[] mainValues;

    // Stream 3: stages (id|group|name|flag|description|level)
    public static byte[] subIds;
    public static byte[] subKinds;
    public static String[] subNames;
    public static byte[] subFlags;
    public static String[] subDescs;
    public static byte[] subLevels;

    // Stream 4: missions (id|name|kind|description|price|goal|type|group|mask|slot|rank|text1..text4)
    public static byte[] itemIds;
    public static String[] itemNames;
    public static byte[] itemKinds;
    public static String[] itemDescs;
    public static short[] itemPrices;
    public static byte[] itemLevels;
    public static byte[] itemTypes;
    public static byte[] itemGroups;
    public static byte[] itemMasks;
    public static byte[] itemSlots;
    public static byte[] itemRanks;
    public static String[] itemText1;
    public static String[] itemText2;
    public static String[] itemText3;
    public static String[] itemText4;

    // Stream 5: option-screen rows (kind|label)
    public static byte[] optionKinds;
    public static String[] optionNames;

    // Stream 6: tips (kind|text)
    public static byte[] tipKinds;
    public static String[] tipTexts;

    // Stream 7: menu texts, texts[row][i]
    private static String[][] texts = new String[0][];

    public static void load(DataInputStream in) throws IOException
    {
        RecordFile table = new RecordFile();
        table.load(in);
        in.close();
        // published once filled: the loading thread loads it while the loading screen draws from it
        String[][] rows = new String[table.count][];
        for (int i = 0; i < table.count; i++)
        {
            rows[i] = RecordFile.split(table.getLine(i), "|");
        }
        texts = rows;
    }

    // The texts of menu row `row`; none when the table lacks it
    public static String[] getRow(int row)
    {
        String[][] rows = texts;
        return row < rows.length ? rows[row] : new String[0];
    }

    // Text i of menu row `row`; "" when the table lacks it
    public static String get(int row, int i)
    {
        String[] r = getRow(row);
        return i < r.length ? r[i] : "";
    }
}
