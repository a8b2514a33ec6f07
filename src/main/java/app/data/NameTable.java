package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;

public final class NameTable {
    public static String[] names;
    public static int[] groupIds;
    public static int[] groupSizes;

    public static void load(DataInputStream stream) {
        try {
              RecordFile reader = new RecordFile();
              reader.load(stream);
              stream.close();
              names = new String[reader.count];
              groupIds = new int[reader.count];
              groupSizes = new int[reader.count];
              for (int idx = 0; idx < reader.count; idx++) {
                names[idx] = RecordFile.split(reader.getLine(idx), "|")[0];
                groupIds[idx] = Integer.parseInt(RecordFile.split(reader.getLine(idx), "|")[1]);
                groupSizes[idx] = Integer.parseInt(RecordFile.split(reader.getLine(idx), "|")[2]);
              }
        } catch (Exception ex) {
              ex.printStackTrace();
        }
    }
}
