package com.telmezo.lib.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class ViewUtil {

	/**
	 * Index used to generate incremental request code
	 */
	private static int _nextRequestCode = 1;
	
	/**
	 * Generate a new request code
	 */
	public static int nextRequestCode() {
		// Starts at 1 and grows by one per call for the whole process.
		return _nextRequestCode++;
	}
	
	/**
	 * Set the alpha value of a view
	 */
	public static final void applyAlphaToView(View view, float alpha) {
		applyAlphaToView(view, alpha, false);
	}

	/**
	 * Set the alpha value of a view
	 */
	@SuppressLint("NewApi")
	public static final void applyAlphaToView(View view, float alpha, boolean doHackForOldAndroids) {
		// View.setAlpha exists from API 11. It is skipped when the value is already set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (view.getAlpha() != alpha) {
				view.setAlpha(alpha);
			}
		}
		else if (doHackForOldAndroids) {
			// On older releases, a zero-length animation with fillAfter holds the view at this
			// alpha and replaces any running animation. Without the flag nothing changes.
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	/**
	 * Return the progress bar update delay 
	 */
	public static final int getProgressUpdateDelay(View parentView, long totalDurationInMs) {
		// Compute the update delay
		int progressUpdateDelay = 1000; // Default: 1s

		if ((parentView != null) && (totalDurationInMs > 0) && (parentView.getWidth() != 0)) {
			// This is the duration covered by one pixel of width, clamped to 200–1000 ms. E.g.
			// 120000 ms over 300 px gives 400 ms; 10000 ms over 300 px gives 34, raised to 200.
			int seekBarStep = (int) Math.ceil((double) totalDurationInMs / parentView.getWidth()); // Step in ms
			
			// Limit min and max update delay
			progressUpdateDelay = MathUtil.between(200, 1000, seekBarStep);
		}
		
		return progressUpdateDelay;
	}
}
