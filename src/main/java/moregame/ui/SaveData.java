package moregame.ui;

import app.sound.CanvasState;

// The moregame module's own record store, apart from the game's save (slots base+index:
// 1.. the SMS sent per fee item, 161..163 the order of the recommended games, 164 the last one chosen)
public final class SaveData
{
    private static final String STORE_NAME = "moregame_CH_ID=7v1.7";
    private static final int SIZE = 200;
    private static int[] slots = new int[SIZE];

    public static void load()
    {
        slots = CanvasState.readStore(STORE_NAME, SIZE);
    }

    public static int read(int base, int index)
    {
        return slots[base + index];
    }

    public static void write(int value, int base, int index)
    {
        slots[base + index] = value;
    }

    public static void flush()
    {
        CanvasState.writeStore(STORE_NAME, slots);
    }
}
