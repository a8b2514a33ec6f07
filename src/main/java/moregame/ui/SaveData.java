package moregame.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The moregame module's own record store, apart from the game's save (slots base+index:
// 1.. the SMS sent per fee item, 161..163 the order of the recommended games, 164 the last one chosen)
public final class SaveData
{
    private static final String STORE_NAME = "moregame_CH_ID=7v1.7";
    private static final int SIZE = 200;
    private static int[] slots = new int[SIZE];

    public static void load()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < SIZE; i++)
                {
                    slots[i] = in.readInt();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        close(rs);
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
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < SIZE; i++)
            {
                out.writeInt(slots[i]);
            }
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        close(rs);
    }

    private static void close(RecordStore rs)
    {
        if (rs == null)
        {
            return;
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
