/* A small working replacement for com.yixia.zi.utils.StringHelper, which no registry serves. */
package com.yixia.zi.utils;

import java.util.Locale;

public class StringHelper {
	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/** A size in bytes as people read it: 512 B, 1.50 KB, 700.00 MB, 4.20 GB. */
	public static String generateFileSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? size + " B" : String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
	}
}
