/*
 * Caches up to three parsed records read from text stream 2 of game.GameScreen, each a
 * pipe-separated line picked by using its key as the line index. Every public getter first calls
 * selectSlot. That either finds the slot already holding the key, or reloads the stream and parses
 * the line into the next slot in turn. The getter then reads the parallel arrays at currentSlot.
 * Grid columns go through parseGrid into 7 by 8 tables and list columns through parseIntList. Both
 * return through shared static fields, so each result is copied out before the next parse starts.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;

public final class RecordCache {
    private static String[] names;
    private static int[] typeIds;
    private static int[] subTypes;
    private static int[] levels;
    private static int[] speeds;
    private static int[] delays;
    private static int[] widths;
    private static int[] heights;
    private static int[][] flags;
    private static int[][] bounds;
    private static int[][][] gridA;
    private static int[][][] gridB;
    private static int[][][] gridC;
    private static int[][][] gridD;
    private static int[][][] gridE;
    private static int[][][] gridF;
    private static int[][][] gridG;
    /**
     * Key held by each of the three slots, or -1 when empty. The array starts as zeros, so until
     * clearSlots runs, a key of 0 matches slot 0 without any loading.
     */
    private static int[] slotKeys = new int[3];
    /**
     * Slot that the getters read; every selectSlot call sets it.
     */
    private static int currentSlot = -99;
    /**
     * Slot the next miss overwrites, cycling 0, 1, 2, 0.
     */
    private static int nextSlot = 0;
    private static boolean loaded = false;
    /**
     * Scratch output of parseIntList and parseGrid, read right after each call.
     */
    private static int[] parsedList;
    private static int[][] parsedGrid;

    /**
     * Marks all slots empty so each key is reloaded on its next request; the parsed values stay in
     * the arrays until a load overwrites them.
     */
    public static void clearSlots() {
        for (int idx = 0; idx < slotKeys.length; idx++) {
            slotKeys[idx] = -1;
        }
    }

    // Makes the slot holding the record for the key current; on a miss the record
    // is loaded into the next slot, which is reused round-robin.
    private static void selectSlot(int key) {
        for (int slot = 0; slot < slotKeys.length; slot++) {
          if (slotKeys[slot] == key) {
        currentSlot = slot;
        return;
          }
        }

        slotKeys[nextSlot] = key;
        currentSlot = nextSlot;
        nextSlot = (nextSlot + 1) % slotKeys.length;
        // Every miss reopens and reads the whole stream, then uses only the line at index key.
        DataInputStream stream = game.GameScreen.getTextStream(2);
        try {
              RecordFile reader = new RecordFile();
              reader.load(stream);
              stream.close();
              // The tables are allocated once, on the first miss, with one entry per slot; later
              // misses overwrite that slot's entries in place.
              if (!loaded) {
                loaded = true;
                names = new String[3];
                typeIds = new int[3];
                subTypes = new int[3];
                levels = new int[3];
                speeds = new int[3];
                delays = new int[3];
                widths = new int[3];
                heights = new int[3];
                flags = new int[3][7];
                bounds = new int[3][2];
                for (int row = 0; row < flags.length; row++) {
                  for (int col = 0; col < flags[0].length; col++) {
                    flags[row][col] = -999999;
                  }
                }

                gridB = new int[3][7][8];
                gridC = new int[3][7][8];
                gridD = new int[3][7][8];
                gridE = new int[3][7][8];
                gridF = new int[3][7][8];
                gridG = new int[3][7][8];
                gridA = new int[3][7][8];
              }

              // Columns 0 to 3 are the name, type id, subtype and level; each column access splits
              // the line again.
              names[currentSlot] = RecordFile.split(reader.getLine(key), "|")[0];
              typeIds[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[1]);
              subTypes[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[2]);
              levels[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[3]);
              parseGrid(RecordFile.split(reader.getLine(key), "|")[4]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  // Grid cells are scaled by five, unset cells included, so -999999 becomes
                  // -4999995 here and in gridG.
                  gridA[currentSlot][row][col] = parsedGrid[row][col] * 5;
                }
              }

              speeds[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[5]);
              parseIntList(RecordFile.split(reader.getLine(key), "|")[6]);
              // The slot's seven flags are reset first so that a shorter list from this record
              // does not keep values from the slot's previous key.
              for (int idx = 0; idx < flags[currentSlot].length; idx++) {
                flags[currentSlot][idx] = -999999;
              }
              // An empty column gives a null list, which leaves all flags at -999999.
              for (int idx = 0; parsedList != null && idx < parsedList.length; idx++) {
                flags[currentSlot][idx] = parsedList[idx];
              }

              parseGrid(RecordFile.split(reader.getLine(key), "|")[7]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  gridB[currentSlot][row][col] = parsedGrid[row][col];
                }
              }

              parseGrid(RecordFile.split(reader.getLine(key), "|")[8]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  gridC[currentSlot][row][col] = parsedGrid[row][col];
                }
              }

              parseGrid(RecordFile.split(reader.getLine(key), "|")[9]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  gridD[currentSlot][row][col] = parsedGrid[row][col];
                }
              }

              parseGrid(RecordFile.split(reader.getLine(key), "|")[10]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  gridE[currentSlot][row][col] = parsedGrid[row][col];
                }
              }

              parseGrid(RecordFile.split(reader.getLine(key), "|")[11]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  gridF[currentSlot][row][col] = parsedGrid[row][col];
                }
              }

              parseGrid(RecordFile.split(reader.getLine(key), "|")[12]);
              for (int row = 0; row < parsedGrid.length; row++) {
                for (int col = 0; col < parsedGrid[row].length; col++) {
                  gridG[currentSlot][row][col] = parsedGrid[row][col] * 5;
                }
              }

              delays[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[13]);
              widths[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[14]);
              heights[currentSlot] = Integer.parseInt(RecordFile.split(reader.getLine(key), "|")[15]);
              parseIntList(RecordFile.split(reader.getLine(key), "|")[16]);
              // Bounds get a fresh array, so an array returned earlier by getBounds keeps its old
              // values, unlike grid rows, which are overwritten in place.
              bounds[currentSlot] = new int[2];
              for (int idx = 0; parsedList != null && idx < parsedList.length; idx++) {
                bounds[currentSlot][idx] = parsedList[idx];
                switch (idx) {
                  case 0:
                    bounds[currentSlot][idx] = bounds[currentSlot][idx] * 240 / 240;
                    break;
                  case 1:
                    bounds[currentSlot][idx] = bounds[currentSlot][idx] * 320 / 320;
                    break;
                }
              }
        } catch (Exception ex) {
              // Marks the slot empty so the same key is reloaded next time; the getter still reads
              // whatever values the slot currently holds.
              slotKeys[currentSlot] = -1;
              ex.printStackTrace();
        }
    }

    /**
     * Splits a slash-separated list of integers into parsedList by passing each number, with the
     * list built so far, to game.MathUtil.append and copying its result. One-character text is
     * handled up front because the scan loop needs at least two characters; empty text leaves
     * parsedList null.
     */
    private static void parseIntList(String text) {
        if (text.length() == 1) {
          parsedList = new int[1];
          parsedList[0] = Integer.parseInt(text);
        } else {
          parsedList = null;
          int start = 0;
          int pos = 0;
          while (pos < text.length() - 1) {
        if (text.substring(pos, pos + 1).equals("/")) {
          game.MathUtil.append(parsedList, Integer.parseInt(text.substring(start, pos)), 999);
          parsedList = new int[game.MathUtil.result.length];
          System.arraycopy(game.MathUtil.result, 0, parsedList, 0, parsedList.length);
          start = pos + 1;
          pos = start;
        }
        pos++;
        if (pos >= text.length() - 1) {
          // For "12/3", the slash at 2 appends 12 and moves start and pos to 3. Then pos++ makes
          // pos 4, equal to the length, so the last token is substring(3, 4), "3". When pos stops
          // at length - 1 instead, one more character is included.
          game.MathUtil.append(parsedList, Integer.parseInt(text.substring(start, pos == text.length() ? pos : pos + 1)), 999);
          parsedList = new int[game.MathUtil.result.length];
          System.arraycopy(game.MathUtil.result, 0, parsedList, 0, parsedList.length);
          break;
        }
          }
        }
    }

    /**
     * Fills a 7 by 8 parsedGrid from text in which commas separate columns and slashes end rows;
     * cells the text does not reach stay -999999.
     */
    private static void parseGrid(String text) {
        parsedGrid = new int[7][8];
        for (int rr = 0; rr < 7; rr++) {
          for (int cc = 0; cc < 8; cc++) {
        parsedGrid[rr][cc] = -999999;
          }
        }

        int row = 0;
        int col = 0;
        int start = 0;
        int pos = 0;
        while (pos < text.length() - 1) {
          // After a comma, the slash test below looks at the character now at pos, the first one
          // of the next token. For "1,2/3", the comma stores 1 at [0][0], the slash stores 2 at
          // [0][1] and starts row 1, and the final step stores 3 at [1][0].
          if (text.substring(pos, pos + 1).equals(",")) {
        try {
          text.substring(start, pos);
          parsedGrid[row][col] = Integer.parseInt(text.substring(start, pos));
          start = pos + 1;
          pos = start;
          col++;
        } catch (Exception ex) {
        }
          }
          if (text.substring(pos, pos + 1).equals("/")) {
        try {
          text.substring(start, pos);
          parsedGrid[row][col] = Integer.parseInt(text.substring(start, pos));
          start = pos + 1;
          pos = start;
          row++;
          col = 0;
        } catch (Exception ex) {
        }
          }

          pos++;
          if (pos >= text.length() - 1) {
        parsedGrid[row][col] = Integer.parseInt(text.substring(start, pos == text.length() ? pos : pos + 1));
        break;
          }
        }

    }

    /**
     * Like every getter below, this may reload the stream on a miss; unset flags read -999999.
     */
    public static int getFlag(int key, int idx) {
        selectSlot(key);
        return flags[currentSlot][idx];
    }

    public static int[] getBounds(int key) {
        selectSlot(key);
        return bounds[currentSlot];
    }

    public static int getTypeId(int key) {
        selectSlot(key);
        return typeIds[currentSlot];
    }

    public static int getSubType(int key) {
        selectSlot(key);
        return subTypes[currentSlot];
    }

    public static int getLevel(int key) {
        selectSlot(key);
        return levels[currentSlot];
    }

    public static int getSpeed(int key) {
        selectSlot(key);
        return speeds[currentSlot];
    }

    public static int getDelay(int key) {
        selectSlot(key);
        return delays[currentSlot];
    }

    public static int getWidth(int key) {
        selectSlot(key);
        return widths[currentSlot];
    }

    public static int getHeight(int key) {
        selectSlot(key);
        return heights[currentSlot];
    }

    /**
     * Returns the cached row itself; its contents change when this slot is later loaded for
     * another key.
     */
    public static int[] getGridA(int key, int row) {
        selectSlot(key);
        return gridA[currentSlot][row];
    }

    public static int[] getGridB(int key, int row) {
        selectSlot(key);
        return gridB[currentSlot][row];
    }

    public static int[] getGridC(int key, int row) {
        selectSlot(key);
        return gridC[currentSlot][row];
    }

    public static int[] getGridD(int key, int row) {
        selectSlot(key);
        return gridD[currentSlot][row];
    }

    public static int[] getGridE(int key, int row) {
        selectSlot(key);
        return gridE[currentSlot][row];
    }

    public static int[] getGridF(int key, int row) {
        selectSlot(key);
        return gridF[currentSlot][row];
    }

    public static int[] getGridG(int key, int row) {
        selectSlot(key);
        return gridG[currentSlot][row];
    }
}
