package com.telmezo.lib.util;

import android.util.Base64;

import org.slf4j.LoggerFactory;

/**
 * Base64 encoding/decoding utilities
 */
public class Base64Util {

	/**
	 * Encode the input byte array as a Base64 string
	 */
	public static String encode(byte[] input) {
		// NO_WRAP yields a single line with no line breaks; null input gives null.
		return input == null ? null : Base64.encodeToString(input, Base64.NO_WRAP);
	}
	
	/**
	 * Encode the input string as a Base64 string
	 */
	public static String encode(String input) {
		String encoded = null;
		
		if (input != null) {
			try {
				// Any encoding failure is logged and leaves the result null, the same as null
				// input.
				encoded = encode(input.getBytes("UTF-8"));
			}
			catch(Exception e) {
				LoggerFactory.getLogger(Base64Util.class).error("Unable to encode base64: " + e.getMessage());
			}
		}
		
		return encoded;
	}

}
