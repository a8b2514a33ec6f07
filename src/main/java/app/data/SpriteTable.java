/*
 * Loads a table of sprite rows from a text stream and exposes each '|' column as a public parallel
 * int array indexed by row. loadTable must run before getId or any array is read, and each call
 * replaces every array with a freshly sized one. Column 13 is a comma-separated list that is
 * parsed into the two-slot options row.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;

public final class SpriteTable {
    /**
     * Each array below holds one column of the last loaded table, and index i is row i.
     */
    public static int[] ids;
    public static int[] kinds;
    public static int[] sizes;
    public static int[] durations;
    public static int[] startX;
    public static int[] startY;
    public static int[] endX;
    public static int[] endY;
    public static int[] gapX;
    public static int[] gapY;
    public static int[] spans;
    public static int[] phases;
    private static int[] tags;
    public static int[] weights;
    public static int[] scores;
    private static int[][] options;
    /**
     * Scratch list for the current row's column 13, rebuilt on every row.
     */
    private static int[] parsedValues;


    /**
     * Every branch returns ids[idx]; a non-negative id is also passed to Entity.getKind first.
     */
    public static int getId(int idx) {
        if (ids[idx] >= 0) {
          if (Entity.getKind(ids[idx]) == 2) {
        return ids[idx];
          }

          return ids[idx];
        }

        return ids[idx];
    }

    public static void loadTable(int which) {
        // The stream index is the table number offset by three.
        DataInputStream stream = game.GameScreen.getTextStream(which + 3);
        try {
              RecordFile reader = new RecordFile();
              reader.load(stream);
              // The stream is closed once RecordFile holds the lines, so later parsing reads only
              // from reader.
              stream.close();
              // Arrays are allocated before any row is parsed, so a failure mid-loop leaves the
              // remaining rows at zero.
              ids = new int[reader.count];
              kinds = new int[reader.count];
              sizes = new int[reader.count];
              durations = new int[reader.count];
              startX = new int[reader.count];
              startY = new int[reader.count];
              endX = new int[reader.count];
              endY = new int[reader.count];
              gapX = new int[reader.count];
              gapY = new int[reader.count];
              spans = new int[reader.count];
              phases = new int[reader.count];
              tags = new int[reader.count];
              weights = new int[reader.count];
              scores = new int[reader.count];
              options = new int[reader.count][2];
              for (int row = 0; row < reader.count; row++) {
                // Each column re-splits the row; column 13 is skipped here and handled as a list
                // below.
                ids[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[0]);
                kinds[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[1]);
                sizes[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[2]);
                durations[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[3]);
                startX[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[4]);
                startY[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[5]);
                endX[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[6]);
                endY[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[7]);
                gapX[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[8]);
                gapY[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[9]);
                spans[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[10]);
                phases[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[11]);
                tags[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[12]);
                weights[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[14]);
                scores[row] = Integer.parseInt(RecordFile.split(reader.getLine(row), "|")[15]);
                String text = RecordFile.split(reader.getLine(row), "|")[13];
                // A one-character field is a single value, so "4" gives [4].
                if (text.length() == 1) {
              parsedValues = new int[1];
              parsedValues[0] = Integer.parseInt(text);
                } else {
              // Reset so values from the previous row do not carry over; an empty field skips the
              // loop and leaves it null.
              parsedValues = null;
              int start = 0;
              int pos = 0;
              // Each comma closes one value, for example "12,5" appends 12 at the comma, then
              // appends 5 when pos reaches the end, giving [12,5].
              while (pos < text.length() - 1) {
                if (text.substring(pos, pos + 1).equals(",")) {
                  game.MathUtil.append(parsedValues, Integer.parseInt(text.substring(start, pos)), 999);
                  parsedValues = new int[game.MathUtil.result.length];
                  System.arraycopy(game.MathUtil.result, 0, parsedValues, 0, parsedValues.length);
                  start = pos + 1;
                  pos = start;
                }
                pos++;
                if (pos >= text.length() - 1) {
                  // When pos equals the length, substring stops there; otherwise pos+1 takes the
                  // last character.
                  game.MathUtil.append(parsedValues, Integer.parseInt(text.substring(start, pos == text.length() ? pos : pos + 1)), 999);
                  parsedValues = new int[game.MathUtil.result.length];
                  System.arraycopy(game.MathUtil.result, 0, parsedValues, 0, parsedValues.length);
                  break;
                }
              }
                }

                // A null list leaves the options row at {0, 0}; otherwise values fill the two
                // slots in order.
                for (int idx = 0; parsedValues != null && idx < parsedValues.length; idx++) {
              options[row][idx] = parsedValues[idx];
              switch (idx) {
                case 0:
                  options[row][idx] = options[row][idx] * 240 / 240;
                  break;
                case 1:
                  options[row][idx] = options[row][idx] * 320 / 320;
                  break;
              }
                }
              }
        } catch (Exception ex) {
              // A read or parse error is only printed, and the arrays keep whatever was filled
              // before it.
              ex.printStackTrace();
        }
    }
}
