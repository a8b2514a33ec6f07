/*
 * Parses a pipe-separated record stream into three parallel static arrays indexed by line number,
 * taking column 0 as text and columns 1 and 2 as integers.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;

public final class NameTable {
    // the enemy shots (types 100..): name | damage | mode (2 = passes through)
    public static String[] names;
    public static int[] damages;
    public static int[] shotModes;

    public static void load(DataInputStream stream) {
        try {
              RecordFile reader = new RecordFile();
              reader.load(stream);
              stream.close();
              // All three arrays are sized from the record count before parsing, so if a line
              // fails, later entries stay null or zero and the exception is only printed.
              names = new String[reader.count];
              damages = new int[reader.count];
              shotModes = new int[reader.count];
              for (int idx = 0; idx < reader.count; idx++) {
                names[idx] = RecordFile.split(reader.getLine(idx), "|")[0];
                damages[idx] = Integer.parseInt(RecordFile.split(reader.getLine(idx), "|")[1]);
                shotModes[idx] = Integer.parseInt(RecordFile.split(reader.getLine(idx), "|")[2]);
              }
        } catch (Exception ex) {
              ex.printStackTrace();
        }
    }
}
