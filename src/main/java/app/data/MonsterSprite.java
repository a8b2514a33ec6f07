/*
 * Loads a monster stat table once into parallel static arrays indexed by row, and gives each
 * instance a position and a cached sprite size used to draw, cull and scroll one sprite. load must
 * run before any array is read. draw, getHeight and getWidth all use the shared sprite sheet in
 * Entity and select group 819 on it before measuring or drawing.
 */
package app.data;

import java.io.DataInputStream;

import app.sound.RecordFile;
import game.BattleScreen;
import game.MathUtil;

public class MonsterSprite {
	private static String[] names;
	public static int[] hps;
	public static int[] speeds;
	public static int[] attacks;
	public static int[] defenses;
	public static int[] sizes;
	public static int[] scores;
	public static int[][] dropItems;
	public static boolean[] flags;
	private static int[] tempIds;
	public int posX;
	public int posY;
	public int cachedHeight;
	public int cachedWidth;

	/**
	 * Each line is split on | and read by field: 1 name, 2 hit points, 3 speed, 4 attack, 5
	 * defense, 6 size, 7 score, 8 drop ids, 9 flag; field 0 is not read. All arrays are sized
	 * first, so any exception is printed, ends the load and leaves later rows at their zero
	 * defaults.
	 */
	public static void load(DataInputStream stream) {
		try {
			RecordFile table = new RecordFile();
			table.load(stream);
			stream.close();
			int count = table.count;
			names = new String[count];
			hps = new int[count];
			speeds = new int[count];
			attacks = new int[count];
			defenses = new int[count];
			sizes = new int[count];
			scores = new int[count];
			dropItems = new int[count][2];
			flags = new boolean[count];

			for (int i = 0; i < count; i++) {
				names[i] = RecordFile.split(table.getLine(i), "|")[1];
				hps[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[2]);
				speeds[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[3]);
				attacks[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[4]);
				defenses[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[5]);
				sizes[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[6]);
				// Sizes below 3 are raised to 3, so a 1 becomes 3.
				if (sizes[i] < 3) {
					sizes[i] = 3;
				}

				scores[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[7]);
				// Any positive value sets the flag; zero or a negative value clears it.
				flags[i] = Integer.parseInt(RecordFile.split(table.getLine(i), "|")[9]) > 0;
				String drops = RecordFile.split(table.getLine(i), "|")[8];
				parse: {
					// A one-character field is a single id. Longer fields are comma-separated: for
					// "12,5" the comma at index 2 appends 12, and the tail "5" is appended after
					// the loop.
					if (drops.length() != 1) {
						tempIds = null;
						int start = 0;
						int j = 0;

						do {
							// an empty field leaves the list unset
							if (j >= drops.length() - 1) {
								break parse;
							}

							if (drops.substring(j, j + 1).equals(",")) {
								// The grown list comes back in MathUtil.result and is copied into
								// tempIds.
								MathUtil.append(tempIds, Integer.parseInt(drops.substring(start, j)), 999);
								tempIds = new int[MathUtil.result.length];
								System.arraycopy(MathUtil.result, 0, tempIds, 0, tempIds.length);
								start = j + 1;
								j++;
							}

							j++;
						} while (j < drops.length() - 1);

						MathUtil.append(tempIds, Integer.parseInt(drops.substring(start, j == drops.length() ? j : j + 1)), 999);
						tempIds = new int[MathUtil.result.length];
						System.arraycopy(MathUtil.result, 0, tempIds, 0, tempIds.length);
					} else {
						tempIds = new int[1];
						tempIds[0] = Integer.parseInt(drops);
					}
				}

				// Each drop row has two slots. Slots not filled stay 0, and a null list writes
				// nothing.
				for (int j = 0; tempIds != null && j < tempIds.length; j++) {
					dropItems[i][j] = tempIds[j];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Types 3, 4 and 5 count as ranged; every other value does not.
	 */
	public static boolean isRangedType(int type) {
		switch (type) {
		case 3:
		case 4:
		case 5:
			return true;
		default:
			return false;
		}
	}

	public void draw() {
		if (!isOnScreen()) {
			return;
		}

		beginDraw();
		// The draw y is moved down by the sheet height minus its offset, plus half the cached
		// height. This relies on beginDraw having just selected the group.
		Entity.sheet.drawFrame(this.posX, this.posY + (Entity.sheet.getHeight() - Entity.sheet.getOffset()) + this.getHeight() / 2, 33, 0, -1, 100);
	}

	private void beginDraw() {
		Entity.sheet.getGroup(819);
	}

	public int getHeight() {
		// Size is measured once. A measured 0 is not cached and is queried again on the next call.
		if (this.cachedHeight > 0) {
			return this.cachedHeight;
		}

		beginDraw();
		this.cachedHeight = Entity.sheet.getHeight();
		return this.cachedHeight;
	}

	public int getWidth() {
		if (this.cachedWidth > 0) {
			return this.cachedWidth;
		}

		beginDraw();
		this.cachedWidth = Entity.sheet.getWidth();
		return this.cachedWidth;
	}

	public boolean isOnScreen() {
		// Checks the sprite's box, centred on posX and posY, against the 240 by 320 screen
		// rectangle.
		return MathUtil.intersects(0, 0, 240, 320, this.posX - this.getWidth() / 2, this.posY - this.getHeight() / 2, this.getWidth(), this.getHeight());
	}

	public void scroll() {
		this.posY += BattleScreen.scrollSpeed;
	}
}
