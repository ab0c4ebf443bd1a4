package com.telmezo.lib.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class used to detect buggy devices
 */
public class DetectionUtil {

	/**
	 * @return whether the device is a Samsung Galaxy S4 (m/t-mobile/att/sprint ...) 
	 */
	public static boolean isSamsungGalaxyS4() {
		// Build.MODEL and Build.PRODUCT differ across carrier variants, so both lists are checked.
		// The lists are rebuilt on every call.
		List<String> MODELS = Arrays.asList(
			"GT-I9500", "SHV-E330K", "SHV-E330L", "SHV-E330S", "GT-I9505",
			"GT-I9506", "GT-I9505G", "SGH-I337", "SGH-I337M", "SGH-M919",
			"SCH-I545", "SPH-L720", "SCH-R970", "GT-I9508", "SCH-I959",
			"GT-I9502", "SGH-N045", "GT-I9295", "SCH-R970C", "SCH-I545L"
		);
		
		List<String> PRODUCTS = Arrays.asList(
			"jfltetmo", "jactivelte", "ks01ltektt", "jgedlte", "jfltevzw",
			"jfltecan", "jflteatt", "mprojectqlte", "ks01lteskt", "jfltecri",
			"ks01lte", "jaltelgt", "jfwifi", "jflteaio", "jfltecsp",
			"jflteMetroPCS", "jactivelteskt", "ks01ltelgt", "ja3g", "jfltetfntmo",
			"mprojectltelgt", "mprojectltektt", "ja3gduosctc", "jftdd", "jactivelteatt",
			"SC-04E", "mprojectlteatt", "jfltespr", "jflteusc", "mproject3g",
			"jaltektt", "jalteskt", "jfltelra", "jflte", "mprojectlteskt"
		);
		
		// A match is exact and case-sensitive, e.g. "jflteMetroPCS" must keep its capitals.
		return (MODELS.contains(Build.MODEL) || PRODUCTS.contains(Build.PRODUCT));
	}

	/**
	 * @return whether the Android android.media.audiofx.Equalizer component is buggy on the device
	 */
	public static boolean isEqualizerBuggy() {
		// Only these devices on API 18 or later count as buggy; older releases on the same
		// hardware do not.
		return isSamsungGalaxyS4() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
	}
}
