/*
 * Loads a skill table into static arrays. Each pipe-separated line gives a name, a level and six
 * slash-separated lists, and each list is copied into a five-slot row for that skill. parseIntList
 * leaves its result in the shared tempValues, so each call's result must be copied before the next
 * call overwrites it.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;
import game.MathUtil;

public final class SkillTable {
	private static String[] names;
	private static int[] levels;
	public static int[][] shotCounts;
	public static int[][] shotTypes;
	public static int[][] damages;
	public static int[][] cooldowns;
	public static int[][] shotSpeeds;
	public static int[][] shotModes;
	private static int[] tempValues;

	/**
	 * Fields 2 to 7 fill shotCounts, shotTypes, damages, cooldowns, shotSpeeds and shotModes in
	 * order, and slots a field does not fill stay 0. Any exception is printed and stops the load,
	 * leaving later rows at zero.
	 */
	public static void load(DataInputStream stream) {
		try {
			RecordFile table = new RecordFile();
			table.load(stream);
			stream.close();
			int count = table.count;
			names = new String[count];
			levels = new int[count];
			shotCounts = new int[count][5];
			shotTypes = new int[count][5];
			damages = new int[count][5];
			cooldowns = new int[count][5];
			shotSpeeds = new int[count][5];
			shotModes = new int[count][5];

			for (int i = 0; i < count; i++) {
				names[i] = RecordFile.split(table.getLine(i), "|")[0];
				levels[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[1]);
				parseIntList(RecordFile.split(table.getLine(i), "|")[2]);

				for (int j = 0; tempValues != null && j < tempValues.length; j++) {
					shotCounts[i][j] = tempValues[j];
				}

				parseIntList(RecordFile.split(table.getLine(i), "|")[3]);

				for (int j = 0; tempValues != null && j < tempValues.length; j++) {
					shotTypes[i][j] = tempValues[j];
				}

				parseIntList(RecordFile.split(table.getLine(i), "|")[4]);

				for (int j = 0; tempValues != null && j < tempValues.length; j++) {
					damages[i][j] = tempValues[j] * 100 / 100;
				}

				parseIntList(RecordFile.split(table.getLine(i), "|")[5]);

				for (int j = 0; tempValues != null && j < tempValues.length; j++) {
					cooldowns[i][j] = tempValues[j];
				}

				parseIntList(RecordFile.split(table.getLine(i), "|")[6]);

				for (int j = 0; tempValues != null && j < tempValues.length; j++) {
					shotSpeeds[i][j] = tempValues[j];
				}

				parseIntList(RecordFile.split(table.getLine(i), "|")[7]);

				for (int j = 0; tempValues != null && j < tempValues.length; j++) {
					shotModes[i][j] = tempValues[j] * 100 / 100;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A one-character field is a single value. Otherwise each slash closes a value, and the tail
	 * is added when i reaches the last character: "10/20/30" appends 10 and 20 at the slashes and
	 * 30 at the end.
	 */
	private static void parseIntList(String encoded) {
		if (encoded.length() == 1) {
			tempValues = new int[1];
			tempValues[0] = Integer.parseInt(encoded);
			return;
		}

		// An empty field never enters the loop, so tempValues stays null and the caller copies
		// nothing.
		tempValues = null;
		int start = 0;
		int i = 0;

		while (i < encoded.length() - 1) {
			if (encoded.substring(i, i + 1).equals("/")) {
				MathUtil.append(tempValues, Integer.parseInt(encoded.substring(start, i)), 999);
				tempValues = new int[MathUtil.result.length];
				System.arraycopy(MathUtil.result, 0, tempValues, 0, tempValues.length);
				start = i + 1;
				i++;
			}

			if (++i >= encoded.length() - 1) {
				// At the last character i equals length minus 1, so the substring runs to the end
				// of the string.
				MathUtil.append(tempValues, Integer.parseInt(encoded.substring(start, i == encoded.length() ? i : i + 1)), 999);
				tempValues = new int[MathUtil.result.length];
				System.arraycopy(MathUtil.result, 0, tempValues, 0, tempValues.length);
				break;
			}
		}
	}
}
