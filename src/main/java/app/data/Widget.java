/*
 * Combines a bar widget with static helpers for splitting and replacing strings, reading device
 * properties and picking items that cover an amount of points. setState picks the bar's mode,
 * advance moves it on once per tick, and draw renders it through SceneMain.drawBar. Both the fill
 * animation and the flash settle into the shown state.
 */
package app.data;

import java.util.Vector;

import app.net.RemoteItem;
import game.scene.SceneMain;

public class Widget {
	private int baseX;
	private int baseY;
	private int size;
	private int value;
	private int maxValue;
	private int state; // 0=hidden, 1=filling, 2=flashing, 3=shown
	private int frame;
	private int timer;

	/**
	 * The bar starts full and hidden.
	 */
	public Widget(int baseX, int baseY, int size, int maxValue) {
		this.baseX = baseX;
		this.baseY = baseY;
		this.size = size;
		this.maxValue = maxValue;
		this.value = this.maxValue;
		this.state = 0;
	}

	public final void setState(int state) {
		// Setting the current state again is ignored, so a running fill or flash is not restarted.
		if (this.state != state) {
			this.state = state;
			switch (state) {
			case 0:
				break;
			case 1:
				this.frame = 0;
				break;
			case 2:
				this.timer = 0;
				break;
			}
		}
	}

	public final void setValue(int value) {
		this.value = value;
	}

	public final void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public final void draw() {
		int fillColor = -1;
		int borderColor = -1;

		switch (this.state) {
		case 0:
			return;
		case 1:
			fillColor = 16777215;
			borderColor = 11468792;
			break;
		case 2:
			fillColor = 16711680;
			borderColor = 16777215;
			break;
		case 3:
			fillColor = 16777215;
			borderColor = 11468792;
			break;
		}

		int drawValue = this.value;
		if (this.state == 1) {
			// While filling, the bar ignores value and grows over 15 frames: with a max of 30 at
			// frame 5 it draws 10.
			drawValue = this.maxValue * this.frame / 15;
		}

		SceneMain.drawBar(drawValue, this.maxValue, this.baseX, this.baseY, this.size, fillColor, borderColor, -1, 70);
	}

	public final int getState() {
		return this.state;
	}

	public final void advance() {
		switch (this.state) {
		case 0:
			return;
		case 1:
			// The check runs before the increment, so the bar reaches frame 15 and draws full
			// before it switches to shown.
			if (this.frame >= 15) {
				this.setState(3);
			}

			this.frame++;
			break;
		case 2:
			// The flash lasts two advance calls: the first moves timer from 0 to 1, and the second
			// switches to shown.
			if (this.timer >= 1) {
				this.setState(3);
			}

			this.timer++;
		}

	}

	public Widget() {
	}

	/**
	 * Empty pieces are kept and the result always has at least one element: "a||b" split on "|"
	 * gives a, an empty string and b, and text without the delimiter comes back whole.
	 */
	public static String[] split(String text, String delim) {
		Vector<String> parts = new Vector<String>();
		int index = text.indexOf(delim);

		while (index >= 0) {
			parts.addElement(text.substring(0, index));
			text = text.substring(index + delim.length());
			index = text.indexOf(delim);
		}

		parts.addElement(text);
		String[] result = new String[parts.size()];
		if (parts.size() > 0) {
			for (int i = 0; i < parts.size(); i++) {
				result[i] = parts.elementAt(i);
			}
		}

		return result;
	}

	public static String getOperatorCode() {
		// Picks one of two codes from the prefix of the SMS service-centre number; if the property
		// is missing, the second code is returned.
		String smsc = System.getProperty("wireless.messaging.sms.smsc");
		return smsc != null && smsc.startsWith("+861301") ? "46001" : "46000";
	}

	public static String getImei() {
		String[] properties = { "com.nokia.mid.imei", "com.nokia.IMEI", "phone.imei", "com.samsung.imei",
				"com.sonyericsson.imei", "IMEI", "com.motorola.IMEI", "com.siemens.IMEI" };
		String imei = null;

		// Keys are tried in order and the first non-blank value wins. If none is non-blank, the
		// last key's value is returned, which is null or blank.
		for (int i = 0; i < properties.length; i++) {
			imei = System.getProperty(properties[i]);
			if (imei != null && !imei.trim().equals("")) {
				break;
			}
		}

		return imei;
	}

	// Sorts the items by points, then covers the amount greedily starting with the largest.
	public static RemoteItem[] makeChange(RemoteItem[] items, int amount) {
		// An amount of zero, or one that nothing fits, gives null rather than an empty array.
		if (amount == 0) {
			return null;
		}

		int i2;
		int j2;
		// An exchange sort puts the items in ascending points order, in place in the caller's
		// array.
		if (items.length > 1) {
			i2 = 0;

			while (true) {
				if (i2 >= items.length) {
					break;
				}

				j2 = 0;

				while (true) {
					if (j2 >= items.length) {
						break;
					}

					if (j2 > i2 && items[i2].getPoints() > items[j2].getPoints()) {
						RemoteItem temp = items[j2];
						items[j2] = items[i2];
						items[i2] = temp;
					}

					j2++;
				}

				i2++;
			}
		}

		Vector<RemoteItem> selected = new Vector<RemoteItem>();
		j2 = amount;
		i2 = items.length - 1;

		while (i2 >= 0) {
			// At the smallest item any remainder adds one more of it and overshoots: points 3 and
			// 10 with amount 14 give 10, 3, 3, totalling 16. A remainder smaller than the smallest
			// item's points is dropped, so points 2 and 5 with amount 11 give 5, 5.
			if (items[i2].getPoints() <= j2) {
				for (int count = j2 / items[i2].getPoints(); count > 0; count--) {
					selected.addElement(items[i2]);
				}

				j2 %= items[i2].getPoints();
				if (i2 == 0 && j2 > 0) {
					selected.addElement(items[0]);
				}

				if (j2 == 0) {
					break;
				}
			}

			i2--;
		}

		RemoteItem[] result;
		if (selected.size() > 0) {
			result = new RemoteItem[selected.size()];
			for (i2 = 0; i2 < selected.size(); i2++) {
				result[i2] = selected.elementAt(i2);
			}
		} else {
			result = null;
		}

		return result;
	}

	public static String replaceAll(String source, String search, String replace) {
		int searchLen = search.length();
		int pos = 0;

		// Searching resumes after the inserted text, so a replacement that contains the search
		// string is not scanned again: "aXbX" with X replaced by YY gives "aYYbYY". An empty
		// search returns the source unchanged.
		for (int idx = source.indexOf(search, pos); searchLen > 0 && pos + searchLen <= source.length();
				idx = source.indexOf(search, pos)) {
			if (idx == -1) {
				return source;
			}

			source = source.substring(0, idx) + replace
					+ source.substring(idx + searchLen, source.length());
			pos = idx + replace.length();
		}

		return source;
	}
}
