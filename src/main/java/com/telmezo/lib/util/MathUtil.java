package com.telmezo.lib.util;

/**
 * Math helpers.
 */
public class MathUtil {
	
	/**
	 * Clamp value between min and max (both included), e.g. between(200, 1000, 34) gives 200.
	 */
	public static int between(int min, int max, int value) {
		return Math.max(min, Math.min(max, value));
	}
	
	/**
	 * Clamp value between min and max (both included).
	 */
	public static long between(long min, long max, long value) {
		return Math.max(min, Math.min(max, value));
	}
	
	/**
	 * Clamp value between min and max (both included), e.g. between(0, 1, 1.05) gives 1.
	 */
	public static double between(double min, double max, double value) {
		return Math.max(min, Math.min(max, value));
	}
}
