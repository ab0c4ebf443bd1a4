package com.telmezo.lib.util;

import android.text.TextUtils;

/**
 * String utility class
 */
public class StringUtil {

	/**
	 * Null safe string empty/blank check
	 */
	public static boolean isEmpty(CharSequence input) {
		// Whitespace-only input counts as empty.
		return input == null || TextUtils.getTrimmedLength(input) == 0;
	}
	
	/**
	 * Null safe implode of an array of strings
	 */
	public static String implode(String[] strings, String separator) {
		if (strings != null && strings.length != 0) {
			String result = "";

			for (String string : strings) {
				result += string + separator;
			}

			// The trailing separator is cut off, e.g. {"a","b"} with "," gives "a,b". Null
			// elements appear as "null".
			return result.substring(0, result.length() - separator.length());
		}
		
		return "";
	}

}
