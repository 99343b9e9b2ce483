/*
 * Maps a string that embeds an enum's simple name onto that enum's constant, returning null when
 * the string is null or the name is missing.
 */
package com.epson.lwprint.sdk.formdata;

import com.epson.lwprint.sdk.LWPrintLogger;

public class Utils {
	
	private Utils() {
	}

	public static <T extends Enum<T>> T getEnumValue(Class<T> enumT, String value) {
		final String className = enumT.getSimpleName();
		final int classNameLength = className.length();

		if (value != null) {
			int classNameIndex = value.indexOf(className);
			if (classNameIndex != -1) {
				// The constant name is whatever follows the first match, so for an enum named
				// Align the value "kAlignLeft" gives "Left"; an unknown name is logged and yields
				// null.
				String enumName = value.substring(classNameIndex + classNameLength);
				try {
					return Enum.valueOf(enumT, enumName);
				}
				catch (Exception e) {
					LWPrintLogger.w("Print SDK Error!","value \"" + value + "\" does not exist.");
				}
			}
		}

		return null;
	}
}
