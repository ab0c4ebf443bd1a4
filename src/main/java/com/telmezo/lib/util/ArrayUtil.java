package com.telmezo.lib.util;

/**
 * Array helpers.
 */
public class ArrayUtil {
	
	/**
	 * Sum of all the values; 0 for an empty array.
	 */
	public static double sum(double[] values) {
		double sum = 0D;
		
		for (double value : values) {
			sum += value;
		}
		
		return sum;
	}
}
