/*
 * Loads up to 51 coordinate paths from a record stream into static X/Y int arrays, plus two
 * boolean flags per record. load reads the records with RecordFile and hands field 1 of each
 * "|"-split record to parseLayer. parseLayer fills the shared scratch arrays parsedFirst and
 * parsedSecond, which load then copies into the matching layerNX/layerNY pair. A "*" in a path
 * becomes the first value of its list when that list already has one, and otherwise stays as the
 * 9999 marker. resolveX and resolveY later replace any remaining markers with maxX and maxY, which
 * callers can set or re-roll. Every member is static and nothing is synchronized, so all callers
 * share the scratch fields and layer arrays.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.CanvasState;
import app.sound.RecordFile;
import game.MathUtil;

/**
 * All state is static, so a later call to load overwrites the paths and flags for every reader in
 * the program, and the maxX/maxY values set by one caller affect every resolveX/resolveY call that
 * follows.
 */
public final class TileMap {

    // layerNX / layerNY: the waypoints of enemy flight path N (row N of txt 1)
    public static int[] layer0X;
    /**
     * Paired by index with layer0X: entry i of the two arrays is one point. load gives both arrays
     * the length of parsedSecond, so the X and Y arrays of a layer always have equal length after
     * a successful load.
     */
    public static int[] layer0Y;
    public static int[] layer1X;
    public static int[] layer1Y;
    public static int[] layer2X;
    public static int[] layer2Y;
    public static int[] layer3X;
    public static int[] layer3Y;
    public static int[] layer4X;
    public static int[] layer4Y;
    public static int[] layer5X;
    public static int[] layer5Y;
    public static int[] layer6X;
    public static int[] layer6Y;
    public static int[] layer7X;
    public static int[] layer7Y;
    public static int[] layer8X;
    public static int[] layer8Y;
    public static int[] layer9X;
    public static int[] layer9Y;
    public static int[] layer10X;
    public static int[] layer10Y;
    public static int[] layer11X;
    public static int[] layer11Y;
    public static int[] layer12X;
    public static int[] layer12Y;
    public static int[] layer13X;
    public static int[] layer13Y;
    public static int[] layer14X;
    public static int[] layer14Y;
    public static int[] layer15X;
    /**
     * Layers 0 to 29 are assigned on every successful load, because load reads those records
     * without checking the record count first.
     */
    public static int[] layer15Y;
    public static int[] layer16X;
    public static int[] layer16Y;
    public static int[] layer17X;
    public static int[] layer17Y;
    public static int[] layer18X;
    public static int[] layer18Y;
    public static int[] layer19X;
    public static int[] layer19Y;
    public static int[] layer20X;
    public static int[] layer20Y;
    public static int[] layer21X;
    public static int[] layer21Y;
    public static int[] layer22X;
    public static int[] layer22Y;
    public static int[] layer23X;
    public static int[] layer23Y;
    public static int[] layer24X;
    public static int[] layer24Y;
    public static int[] layer25X;
    public static int[] layer25Y;
    public static int[] layer26X;
    public static int[] layer26Y;
    public static int[] layer27X;
    public static int[] layer27Y;
    public static int[] layer28X;
    public static int[] layer28Y;
    public static int[] layer29X;
    public static int[] layer29Y;
    /**
     * Layers 30 through 50 are filled only when the record file has more records than the layer's
     * index. Otherwise they keep whatever they held before, which is null if they were never
     * loaded.
     */
    public static int[] layer30X;
    public static int[] layer30Y;
    public static int[] layer31X;
    public static int[] layer31Y;
    public static int[] layer32X;
    public static int[] layer32Y;
    public static int[] layer33X;
    public static int[] layer33Y;
    public static int[] layer34X;
    public static int[] layer34Y;
    public static int[] layer35X;
    public static int[] layer35Y;
    public static int[] layer36X;
    public static int[] layer36Y;
    public static int[] layer37X;
    public static int[] layer37Y;
    public static int[] layer38X;
    public static int[] layer38Y;
    public static int[] layer39X;
    public static int[] layer39Y;
    public static int[] layer40X;
    public static int[] layer40Y;
    public static int[] layer41X;
    public static int[] layer41Y;
    public static int[] layer42X;
    public static int[] layer42Y;
    public static int[] layer43X;
    public static int[] layer43Y;
    public static int[] layer44X;
    public static int[] layer44Y;
    public static int[] layer45X;
    public static int[] layer45Y;
    public static int[] layer46X;
    public static int[] layer46Y;
    public static int[] layer47X;
    public static int[] layer47Y;
    public static int[] layer48X;
    public static int[] layer48Y;
    public static int[] layer49X;
    public static int[] layer49Y;
    public static int[] layer50X;
    public static int[] layer50Y;
    /**
     * One entry per record, from index 0 to count-1. An entry is true only when field 2 of the
     * "|"-split record parses to the integer 1.
     */
    public static boolean[] mirrorFlags;
    /**
     * Sized and filled like mirrorFlags, but read from field 3 of each record; true only for the
     * value 1.
     */
    public static boolean[] hoverFlags;
    /**
     * Scratch list of the values that end in a comma. parseLayer rebuilds it from null on every
     * call, so load must copy it out before parsing the next record.
     */
    private static int[] parsedFirst;
    /**
     * Scratch list of the values that end in "/", plus the last value of the string. Its length
     * sets the size of both arrays of a layer in load.
     */
    private static int[] parsedSecond;
    /**
     * Output slot of parseValue. parseLayer reads it immediately after each call, before the next
     * token overwrites it.
     */
    private static int parsedValue;
    /**
     * Replacement for 9999 markers in X lists. Seeded from CanvasState.randomInt(0, 240) when the
     * class loads, overwritten by setMaxX, and redrawn by resetMaxX with different bounds (50,
     * 190).
     */
    private static int maxX = CanvasState.randomInt(0, 240);
    /**
     * Replacement for 9999 markers in Y lists. The initializer and resetMaxY both draw it from
     * CanvasState.randomInt(0, 320).
     */
    private static int maxY = CanvasState.randomInt(0, 320);

    private static void parseValue(String text, int[] values) {
        if (text.equals("*")) parsedValue = 9999;
        else parsedValue = Integer.parseInt(text);

        // Only the marker is acted on; any other parsed number passes through unchanged.
        switch (parsedValue) {
            case 9999:
                // values is null for the first token of each list, since parseLayer resets both
                // lists, so a leading "*" keeps 9999 for resolveX/resolveY. If values[0] is itself
                // 9999 because the list began with "*", the copied value is still the marker.
                if (values != null) parsedValue = values[0];
                break;
        }
    }

    /**
     * Rewrites every 9999 entry in place with the current maxX and returns the same array, not a
     * copy. Passing a layerNX field therefore changes it for good: with maxX 120, [9999, 40]
     * becomes [120, 40], and a later setMaxX cannot alter that 120. A null argument throws
     * NullPointerException at value.length.
     */
    public static int[] resolveX(int[] value) {
        for (int i = 0; i < value.length; i++) {
            if (value[i] == 9999) {
                // Each marker gets the same maxX, so several "*" entries that survived parsing all
                // land on one X position.
                value[i] = maxX;
            }
        }

        return value;
    }

    /**
     * Same in-place rewrite as resolveX, but using maxY. With maxY 300, [15, 9999, 9999] becomes
     * [15, 300, 300], and the caller's array is the one returned.
     */
    public static int[] resolveY(int[] value) {
        for (int i = 0; i < value.length; i++) {
            if (value[i] == 9999) {
                value[i] = maxY;
            }
        }

        return value;
    }

    /**
     * Takes effect only for resolveX calls made afterwards; arrays already resolved keep their old
     * values.
     */
    public static void setMaxX(int value) {
        maxX = value;
    }

    /**
     * Like setMaxX, this only affects later resolveY calls.
     */
    public static void setMaxY(int value) {
        maxY = value;
    }

    /**
     * Re-rolls maxX from CanvasState.randomInt(50, 190), which are narrower bounds than the (0,
     * 240) used by the initializer.
     */
    public static void resetMaxX() {
        maxX = CanvasState.randomInt(50, 190);
    }

    /**
     * Re-rolls maxY with the same bounds the initializer uses.
     */
    public static void resetMaxY() {
        maxY = CanvasState.randomInt(0, 320);
    }

    /**
     * Splits a path string of the form "x,y/x,y/.../x,y". Each value before a comma goes to
     * parsedFirst; each value before a slash, plus the final value, goes to parsedSecond. Trace
     * "10,20/30,40": the comma at 2 adds 10 to X, the slash at 5 adds 20 to Y, the comma at 8 adds
     * 30 to X, and the tail adds 40 to Y, giving X [10,30] and Y [20,40].
     */
    private static void parseLayer(String source) {
        // Starting both lists at null is what lets parseValue keep a leading "*" as the 9999
        // marker, instead of copying a value left over from the previous record.
        parsedFirst = null;
        parsedSecond = null;
        int initial = 0;
        int index = 0;
        // The bound stops one short of the last character, so the final character is never tested
        // as a separator. The token after the last separator is parsed by the tail step below.
        while (index < source.length() - 1) {
            // After a separator is consumed, index and initial both move just past it, so initial
            // always marks the start of the token being scanned.
            if (source.substring(index, index + 1).equals(",")) {
                parseValue(source.substring(initial, index), parsedFirst);
                // MathUtil.append, called with 999, leaves its output in the shared
                // MathUtil.result field. Copying it into a newly allocated array gives parsedFirst
                // storage separate from that field before the next append.
                MathUtil.append(parsedFirst, parsedValue, 999);
                parsedFirst = new int[MathUtil.result.length];
                System.arraycopy(MathUtil.result, 0, parsedFirst, 0, parsedFirst.length);
                index = initial = index + 1;
            }

            // When a comma was just consumed, this check runs on the character right after it.
            // That character is then skipped for the comma test by the index++ below, which suits
            // numeric tokens that can't start with a separator.
            if (source.substring(index, index + 1).equals("/")) {
                parseValue(source.substring(initial, index), parsedSecond);
                MathUtil.append(parsedSecond, parsedValue, 999);
                parsedSecond = new int[MathUtil.result.length];
                System.arraycopy(MathUtil.result, 0, parsedSecond, 0, parsedSecond.length);
                // Same advance as the comma branch: the next token starts one past the slash.
                index = initial = index + 1;
            }

            // Moves to the next character. When this reaches the last index, or the string length
            // if a separator sat just before the last character, the loop falls through to parse
            // the tail.
            index++;
            // The tail's end bound covers both cases. In "5,6" the comma moves index to 2 and this
            // step makes it 3, the full length, so the tail is substring(2, 3) = "6". In
            // "10,20/30,40" index stops at 10, which is length-1, so index+1 = 11 includes the
            // final digit and the tail is "40".
            if (index < source.length() - 1) {
                continue;
            }

            // The value at the end of the string goes to parsedSecond
            parseValue(source.substring(initial, index == source.length() ? index : index + 1), parsedSecond);
            MathUtil.append(parsedSecond, parsedValue, 999);
            parsedSecond = new int[MathUtil.result.length];
            System.arraycopy(MathUtil.result, 0, parsedSecond, 0, parsedSecond.length);
            // Parsing the tail ends the scan; there is nothing left past it.
            break;
        }

        // Process parsedFirst values
        for (int a = 0; a < parsedFirst.length; a++) {
            // Only positive values are rescaled. Zero, negative values and the 9999 marker keep
            // their numbers, so resolveX can still find the marker afterwards.
            if (parsedFirst[a] > 0) {
                // The marker is excluded so that multiplying it cannot change it.
                switch (parsedFirst[a]) {
                    case -9999:
                    case 9999:
                        break;
                    default:
                        // Multiplying by 240 and then dividing by 240 in int arithmetic returns
                        // the same x as long as x*240 stays within int range; an X of 100 stays
                        // 100.
                        parsedFirst[a] = parsedFirst[a] * 240 / 240; // 1:1 scale on a 240 width
                }
            }
        }

        // Process parsedSecond values
        for (int a = 0; a < parsedSecond.length; a++) {
            // Same filter for Y: positive values other than the marker pass through the 320
            // multiply and divide, so a Y of 200 stays 200.
            if (parsedSecond[a] > 0) {
                switch (parsedSecond[a]) {
                    case -9999:
                    case 9999:
                        break;
                    default:
                        parsedSecond[a] = parsedSecond[a] * 320 / 320; // 1:1 scale on a 320 height
                }
            }
        }
    }

    /**
     * Reads every record, closes the stream, and fills layerNX/layerNY for records 0 to 50 plus
     * both flag arrays for all records. Records 0 to 29 are read without checking the count.
     * Records 30 to 50 are read only while count exceeds their index, and records past 50 get
     * flags but no path arrays. Any exception is caught and printed, so load never throws. Fields
     * assigned before a failure keep their new values, and the rest keep their previous ones.
     */
    public static void load(DataInputStream source) {
        RecordFile layers;              //saves the layers
        int totalLayers;            //total layers

        try {
            // Loads records with layers info
            layers = new RecordFile();
            // The whole record set is loaded before the stream is closed. From then on count is
            // used as the total for both the optional layers and the flag arrays.
            layers.load(source);
            source.close();

            // Captured before parsing so the flag arrays can be sized after all the paths are
            // loaded.
            totalLayers = layers.count;
            // Field 1 of the record is the path text. parseLayer leaves its result in the shared
            // scratch fields, and the next call resets them, so each pair is copied out right
            // away.
            parseLayer(RecordFile.split(layers.getLine(0), "|")[1]);
            // Both arrays take parsedSecond's length. parsedFirst must have at least that many
            // values, or the X arraycopy throws IndexOutOfBoundsException, which is caught below.
            // A string of the form "x,y/x,y" gives equal counts: "10,20/30,40" yields layer0X
            // [10,30] and layer0Y [20,40].
            layer0X = new int[parsedSecond.length];
            layer0Y = new int[parsedSecond.length];
            // Copies exactly layer0X.length values. If parsedFirst is longer than parsedSecond,
            // its extra trailing values are dropped.
            System.arraycopy(parsedFirst, 0, layer0X, 0, layer0X.length);
            System.arraycopy(parsedSecond, 0, layer0Y, 0, layer0Y.length);
            // Records 1 to 29 repeat the record 0 steps, each one overwriting the scratch lists
            // before its copy.
            parseLayer(RecordFile.split(layers.getLine(1), "|")[1]);
            layer1X = new int[parsedSecond.length];
            layer1Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer1X, 0, layer1X.length);
            System.arraycopy(parsedSecond, 0, layer1Y, 0, layer1Y.length);
            parseLayer(RecordFile.split(layers.getLine(2), "|")[1]);
            layer2X = new int[parsedSecond.length];
            layer2Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer2X, 0, layer2X.length);
            System.arraycopy(parsedSecond, 0, layer2Y, 0, layer2Y.length);
            parseLayer(RecordFile.split(layers.getLine(3), "|")[1]);
            layer3X = new int[parsedSecond.length];
            layer3Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer3X, 0, layer3X.length);
            System.arraycopy(parsedSecond, 0, layer3Y, 0, layer3Y.length);
            parseLayer(RecordFile.split(layers.getLine(4), "|")[1]);
            layer4X = new int[parsedSecond.length];
            layer4Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer4X, 0, layer4X.length);
            System.arraycopy(parsedSecond, 0, layer4Y, 0, layer4Y.length);
            parseLayer(RecordFile.split(layers.getLine(5), "|")[1]);
            layer5X = new int[parsedSecond.length];
            layer5Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer5X, 0, layer5X.length);
            System.arraycopy(parsedSecond, 0, layer5Y, 0, layer5Y.length);
            parseLayer(RecordFile.split(layers.getLine(6), "|")[1]);
            layer6X = new int[parsedSecond.length];
            layer6Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer6X, 0, layer6X.length);
            System.arraycopy(parsedSecond, 0, layer6Y, 0, layer6Y.length);
            parseLayer(RecordFile.split(layers.getLine(7), "|")[1]);
            layer7X = new int[parsedSecond.length];
            layer7Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer7X, 0, layer7X.length);
            System.arraycopy(parsedSecond, 0, layer7Y, 0, layer7Y.length);
            parseLayer(RecordFile.split(layers.getLine(8), "|")[1]);
            layer8X = new int[parsedSecond.length];
            layer8Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer8X, 0, layer8X.length);
            System.arraycopy(parsedSecond, 0, layer8Y, 0, layer8Y.length);
            parseLayer(RecordFile.split(layers.getLine(9), "|")[1]);
            layer9X = new int[parsedSecond.length];
            layer9Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer9X, 0, layer9X.length);
            System.arraycopy(parsedSecond, 0, layer9Y, 0, layer9Y.length);
            // Each copy allocates new arrays, so arrays a caller took from an earlier load are not
            // modified by this one.
            parseLayer(RecordFile.split(layers.getLine(10), "|")[1]);
            layer10X = new int[parsedSecond.length];
            layer10Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer10X, 0, layer10X.length);
            System.arraycopy(parsedSecond, 0, layer10Y, 0, layer10Y.length);
            parseLayer(RecordFile.split(layers.getLine(11), "|")[1]);
            layer11X = new int[parsedSecond.length];
            layer11Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer11X, 0, layer11X.length);
            System.arraycopy(parsedSecond, 0, layer11Y, 0, layer11Y.length);
            parseLayer(RecordFile.split(layers.getLine(12), "|")[1]);
            layer12X = new int[parsedSecond.length];
            layer12Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer12X, 0, layer12X.length);
            System.arraycopy(parsedSecond, 0, layer12Y, 0, layer12Y.length);
            parseLayer(RecordFile.split(layers.getLine(13), "|")[1]);
            layer13X = new int[parsedSecond.length];
            layer13Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer13X, 0, layer13X.length);
            System.arraycopy(parsedSecond, 0, layer13Y, 0, layer13Y.length);
            parseLayer(RecordFile.split(layers.getLine(14), "|")[1]);
            layer14X = new int[parsedSecond.length];
            layer14Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer14X, 0, layer14X.length);
            System.arraycopy(parsedSecond, 0, layer14Y, 0, layer14Y.length);
            parseLayer(RecordFile.split(layers.getLine(15), "|")[1]);
            layer15X = new int[parsedSecond.length];
            layer15Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer15X, 0, layer15X.length);
            System.arraycopy(parsedSecond, 0, layer15Y, 0, layer15Y.length);
            parseLayer(RecordFile.split(layers.getLine(16), "|")[1]);
            layer16X = new int[parsedSecond.length];
            layer16Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer16X, 0, layer16X.length);
            System.arraycopy(parsedSecond, 0, layer16Y, 0, layer16Y.length);
            parseLayer(RecordFile.split(layers.getLine(17), "|")[1]);
            layer17X = new int[parsedSecond.length];
            layer17Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer17X, 0, layer17X.length);
            System.arraycopy(parsedSecond, 0, layer17Y, 0, layer17Y.length);
            parseLayer(RecordFile.split(layers.getLine(18), "|")[1]);
            layer18X = new int[parsedSecond.length];
            layer18Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer18X, 0, layer18X.length);
            System.arraycopy(parsedSecond, 0, layer18Y, 0, layer18Y.length);
            parseLayer(RecordFile.split(layers.getLine(19), "|")[1]);
            layer19X = new int[parsedSecond.length];
            layer19Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer19X, 0, layer19X.length);
            System.arraycopy(parsedSecond, 0, layer19Y, 0, layer19Y.length);
            parseLayer(RecordFile.split(layers.getLine(20), "|")[1]);
            layer20X = new int[parsedSecond.length];
            layer20Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer20X, 0, layer20X.length);
            System.arraycopy(parsedSecond, 0, layer20Y, 0, layer20Y.length);
            parseLayer(RecordFile.split(layers.getLine(21), "|")[1]);
            layer21X = new int[parsedSecond.length];
            layer21Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer21X, 0, layer21X.length);
            System.arraycopy(parsedSecond, 0, layer21Y, 0, layer21Y.length);
            parseLayer(RecordFile.split(layers.getLine(22), "|")[1]);
            layer22X = new int[parsedSecond.length];
            layer22Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer22X, 0, layer22X.length);
            System.arraycopy(parsedSecond, 0, layer22Y, 0, layer22Y.length);
            parseLayer(RecordFile.split(layers.getLine(23), "|")[1]);
            layer23X = new int[parsedSecond.length];
            layer23Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer23X, 0, layer23X.length);
            System.arraycopy(parsedSecond, 0, layer23Y, 0, layer23Y.length);
            parseLayer(RecordFile.split(layers.getLine(24), "|")[1]);
            layer24X = new int[parsedSecond.length];
            layer24Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer24X, 0, layer24X.length);
            System.arraycopy(parsedSecond, 0, layer24Y, 0, layer24Y.length);
            parseLayer(RecordFile.split(layers.getLine(25), "|")[1]);
            layer25X = new int[parsedSecond.length];
            layer25Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer25X, 0, layer25X.length);
            System.arraycopy(parsedSecond, 0, layer25Y, 0, layer25Y.length);
            parseLayer(RecordFile.split(layers.getLine(26), "|")[1]);
            layer26X = new int[parsedSecond.length];
            layer26Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer26X, 0, layer26X.length);
            System.arraycopy(parsedSecond, 0, layer26Y, 0, layer26Y.length);
            parseLayer(RecordFile.split(layers.getLine(27), "|")[1]);
            layer27X = new int[parsedSecond.length];
            layer27Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer27X, 0, layer27X.length);
            System.arraycopy(parsedSecond, 0, layer27Y, 0, layer27Y.length);
            parseLayer(RecordFile.split(layers.getLine(28), "|")[1]);
            layer28X = new int[parsedSecond.length];
            layer28Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer28X, 0, layer28X.length);
            System.arraycopy(parsedSecond, 0, layer28Y, 0, layer28Y.length);
            parseLayer(RecordFile.split(layers.getLine(29), "|")[1]);
            layer29X = new int[parsedSecond.length];
            layer29Y = new int[parsedSecond.length];
            System.arraycopy(parsedFirst, 0, layer29X, 0, layer29X.length);
            System.arraycopy(parsedSecond, 0, layer29Y, 0, layer29Y.length);
            // Each further record is read only if count is greater than its index, and each level
            // nests inside the previous one. A file with 35 records fills layer30 through layer34
            // and leaves layer35 to layer50 untouched.
            if (30 < layers.count) {
                parseLayer(RecordFile.split(layers.getLine(30), "|")[1]);
                layer30X = new int[parsedSecond.length];
                layer30Y = new int[parsedSecond.length];
                System.arraycopy(parsedFirst, 0, layer30X, 0, layer30X.length);
                System.arraycopy(parsedSecond, 0, layer30Y, 0, layer30Y.length);
                // Because the checks are nested, a record is reached only when every
                // lower-numbered optional record was also present.
                if (31 < layers.count) {
                    parseLayer(RecordFile.split(layers.getLine(31), "|")[1]);
                    layer31X = new int[parsedSecond.length];
                    layer31Y = new int[parsedSecond.length];
                    System.arraycopy(parsedFirst, 0, layer31X, 0, layer31X.length);
                    System.arraycopy(parsedSecond, 0, layer31Y, 0, layer31Y.length);
                    if (32 < layers.count) {
                        parseLayer(RecordFile.split(layers.getLine(32), "|")[1]);
                        layer32X = new int[parsedSecond.length];
                        layer32Y = new int[parsedSecond.length];
                        System.arraycopy(parsedFirst, 0, layer32X, 0, layer32X.length);
                        System.arraycopy(parsedSecond, 0, layer32Y, 0, layer32Y.length);
                        if (33 < layers.count) {
                            parseLayer(RecordFile.split(layers.getLine(33), "|")[1]);
                            layer33X = new int[parsedSecond.length];
                            layer33Y = new int[parsedSecond.length];
                            System.arraycopy(parsedFirst, 0, layer33X, 0, layer33X.length);
                            System.arraycopy(parsedSecond, 0, layer33Y, 0, layer33Y.length);
                            if (34 < layers.count) {
                                parseLayer(RecordFile.split(layers.getLine(34), "|")[1]);
                                layer34X = new int[parsedSecond.length];
                                layer34Y = new int[parsedSecond.length];
                                System.arraycopy(parsedFirst, 0, layer34X, 0, layer34X.length);
                                System.arraycopy(parsedSecond, 0, layer34Y, 0, layer34Y.length);
                                if (35 < layers.count) {
                                    parseLayer(RecordFile.split(layers.getLine(35), "|")[1]);
                                    layer35X = new int[parsedSecond.length];
                                    layer35Y = new int[parsedSecond.length];
                                    System.arraycopy(parsedFirst, 0, layer35X, 0, layer35X.length);
                                    System.arraycopy(parsedSecond, 0, layer35Y, 0, layer35Y.length);
                                    if (36 < layers.count) {
                                        parseLayer(RecordFile.split(layers.getLine(36), "|")[1]);
                                        layer36X = new int[parsedSecond.length];
                                        layer36Y = new int[parsedSecond.length];
                                        System.arraycopy(parsedFirst, 0, layer36X, 0, layer36X.length);
                                        System.arraycopy(parsedSecond, 0, layer36Y, 0, layer36Y.length);
                                        if (37 < layers.count) {
                                            parseLayer(RecordFile.split(layers.getLine(37), "|")[1]);
                                            layer37X = new int[parsedSecond.length];
                                            layer37Y = new int[parsedSecond.length];
                                            System.arraycopy(parsedFirst, 0, layer37X, 0, layer37X.length);
                                            System.arraycopy(parsedSecond, 0, layer37Y, 0, layer37Y.length);
                                            if (38 < layers.count) {
                                                parseLayer(RecordFile.split(layers.getLine(38), "|")[1]);
                                                layer38X = new int[parsedSecond.length];
                                                layer38Y = new int[parsedSecond.length];
                                                System.arraycopy(parsedFirst, 0, layer38X, 0, layer38X.length);
                                                System.arraycopy(parsedSecond, 0, layer38Y, 0, layer38Y.length);
                                                if (39 < layers.count) {
                                                    parseLayer(RecordFile.split(layers.getLine(39), "|")[1]);
                                                    layer39X = new int[parsedSecond.length];
                                                    layer39Y = new int[parsedSecond.length];
                                                    System.arraycopy(parsedFirst, 0, layer39X, 0, layer39X.length);
                                                    System.arraycopy(parsedSecond, 0, layer39Y, 0, layer39Y.length);
                                                    if (40 < layers.count) {
                                                        parseLayer(RecordFile.split(layers.getLine(40), "|")[1]);
                                                        layer40X = new int[parsedSecond.length];
                                                        layer40Y = new int[parsedSecond.length];
                                                        System.arraycopy(parsedFirst, 0, layer40X, 0, layer40X.length);
                                                        System.arraycopy(parsedSecond, 0, layer40Y, 0, layer40Y.length);
                                                        if (41 < layers.count) {
                                                            parseLayer(RecordFile.split(layers.getLine(41), "|")[1]);
                                                            layer41X = new int[parsedSecond.length];
                                                            layer41Y = new int[parsedSecond.length];
                                                            System.arraycopy(parsedFirst, 0, layer41X, 0, layer41X.length);
                                                            System.arraycopy(parsedSecond, 0, layer41Y, 0, layer41Y.length);
                                                            if (42 < layers.count) {
                                                                parseLayer(RecordFile.split(layers.getLine(42), "|")[1]);
                                                                layer42X = new int[parsedSecond.length];
                                                                layer42Y = new int[parsedSecond.length];
                                                                System.arraycopy(parsedFirst, 0, layer42X, 0, layer42X.length);
                                                                System.arraycopy(parsedSecond, 0, layer42Y, 0, layer42Y.length);
                                                                if (43 < layers.count) {
                                                                    parseLayer(RecordFile.split(layers.getLine(43), "|")[1]);
                                                                    layer43X = new int[parsedSecond.length];
                                                                    layer43Y = new int[parsedSecond.length];
                                                                    System.arraycopy(parsedFirst, 0, layer43X, 0, layer43X.length);
                                                                    System.arraycopy(parsedSecond, 0, layer43Y, 0, layer43Y.length);
                                                                    if (44 < layers.count) {
                                                                        parseLayer(RecordFile.split(layers.getLine(44), "|")[1]);
                                                                        layer44X = new int[parsedSecond.length];
                                                                        layer44Y = new int[parsedSecond.length];
                                                                        System.arraycopy(parsedFirst, 0, layer44X, 0, layer44X.length);
                                                                        System.arraycopy(parsedSecond, 0, layer44Y, 0, layer44Y.length);
                                                                        if (45 < layers.count) {
                                                                            parseLayer(RecordFile.split(layers.getLine(45), "|")[1]);
                                                                            layer45X = new int[parsedSecond.length];
                                                                            layer45Y = new int[parsedSecond.length];
                                                                            System.arraycopy(parsedFirst, 0, layer45X, 0, layer45X.length);
                                                                            System.arraycopy(parsedSecond, 0, layer45Y, 0, layer45Y.length);
                                                                            if (46 < layers.count) {
                                                                                parseLayer(RecordFile.split(layers.getLine(46), "|")[1]);
                                                                                layer46X = new int[parsedSecond.length];
                                                                                layer46Y = new int[parsedSecond.length];
                                                                                System.arraycopy(parsedFirst, 0, layer46X, 0, layer46X.length);
                                                                                System.arraycopy(parsedSecond, 0, layer46Y, 0, layer46Y.length);
                                                                                if (47 < layers.count) {
                                                                                    parseLayer(RecordFile.split(layers.getLine(47), "|")[1]);
                                                                                    layer47X = new int[parsedSecond.length];
                                                                                    layer47Y = new int[parsedSecond.length];
                                                                                    System.arraycopy(parsedFirst, 0, layer47X, 0, layer47X.length);
                                                                                    System.arraycopy(parsedSecond, 0, layer47Y, 0, layer47Y.length);
                                                                                    if (48 < layers.count) {
                                                                                        parseLayer(RecordFile.split(layers.getLine(48), "|")[1]);
                                                                                        layer48X = new int[parsedSecond.length];
                                                                                        layer48Y = new int[parsedSecond.length];
                                                                                        System.arraycopy(parsedFirst, 0, layer48X, 0, layer48X.length);
                                                                                        System.arraycopy(parsedSecond, 0, layer48Y, 0, layer48Y.length);
                                                                                        if (49 < layers.count) {
                                                                                            parseLayer(RecordFile.split(layers.getLine(49), "|")[1]);
                                                                                            layer49X = new int[parsedSecond.length];
                                                                                            layer49Y = new int[parsedSecond.length];
                                                                                            System.arraycopy(parsedFirst, 0, layer49X, 0, layer49X.length);
                                                                                            System.arraycopy(parsedSecond, 0, layer49Y, 0, layer49Y.length);
                                                                                            // Record 50 is the last one turned into a path.
                                                                                            // Records at higher indexes only contribute to the
                                                                                            // flag arrays below.
                                                                                            if (50 < layers.count) {
                                                                                                parseLayer(RecordFile.split(layers.getLine(50), "|")[1]);
                                                                                                layer50X = new int[parsedSecond.length];
                                                                                                layer50Y = new int[parsedSecond.length];
                                                                                                System.arraycopy(parsedFirst, 0, layer50X, 0, layer50X.length);
                                                                                                System.arraycopy(parsedSecond, 0, layer50Y, 0, layer50Y.length);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // New flag arrays sized by totalLayers replace the old ones here. This step is reached
            // only if every path record parsed without throwing, because an exception jumps
            // straight to the catch.
            mirrorFlags = new boolean[totalLayers];
            hoverFlags = new boolean[totalLayers];

            // Covers every record, including those beyond index 50 that have no path arrays.
            for (int a = 0; a < totalLayers; a++) {
                // Integer.parseInt on field 2: "1" gives true, any other integer gives false.
                // Non-numeric text throws NumberFormatException, leaving the new arrays filled up
                // to this record and false after it.
                mirrorFlags[a] = Integer.parseInt(RecordFile.split(layers.getLine(a), "|")[2]) == 1;
                // Field 3 is read by splitting the same record a second time. A record with fewer
                // than four fields makes the array index throw, which is caught below.
                hoverFlags[a] = Integer.parseInt(RecordFile.split(layers.getLine(a), "|")[3]) == 1;
            }
        } catch (Exception erro) {
            // The failure is only printed, and callers get no return value or exception. After a
            // failed load they may see some layers from this file and others from an earlier load,
            // or null.
            erro.printStackTrace();
        }
    }
}
