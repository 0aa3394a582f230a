/*
 * Holds one row of the trap list, an icon, label, count and preformatted date, filled by setters
 * and read by TrapListAdapter.
 */
package com.zenrotro.speedtrappro;

import java.text.DateFormat;
import java.util.Date;

public class TrapEntry {
	private int iconRes;
	private int count;
	private String label;
	private String date;

	public int getIconRes() {
		return iconRes;
	}

	public int getCount() {
		return count;
	}

	public String getLabel() {
		return label;
	}

	public String getDate() {
		return date;
	}

	public void setType(TrapType type) {
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setCount(int count) {
		// Negative counts are stored as 0.
		if (count < 0)
			this.count = 0;
		else
			this.count = count;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDate(Date date) {
		// A null date shows as "-"; otherwise it is formatted once, in the default locale's
		// date-time style.
		if (date == null)
			this.date = "-";
		else {
			DateFormat df = DateFormat.getDateTimeInstance();
			this.date = df.format(date);
		}
	}
}
