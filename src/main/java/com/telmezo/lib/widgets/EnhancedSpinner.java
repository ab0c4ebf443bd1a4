package com.telmezo.lib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Custom spinner which support error messages, like EditText.
 * The error is set on the TextView tagged "error_container"
 * inside the selected view, if any.
 * 
 */
public class EnhancedSpinner extends Spinner {

	public EnhancedSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EnhancedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Set this control an error message as string.
	 * 
	 * @param error	Error message
	 */
	public void setError(CharSequence error) {
		// Find the error text view
		TextView errorTextContainer = _getErrorTextView();
		
		// Set the error message
		if(errorTextContainer != null)
			errorTextContainer.setError(error);
	}
	
	/*
	 * PRIVATE
	 */
	
	/**
	 * Return the error <TextView /> container, searching it
	 * by tag inside the selected view.
	 * 
	 * @return Error TextView, or null if not found
	 */
	private TextView _getErrorTextView() {
		// getSelectedView is null when nothing is selected, for example with an empty adapter;
		// setError then does nothing.
		View selectedView = getSelectedView();
		
		if(selectedView == null)
			return null;
		else {
			// The tag is compared with equals, so it must be exactly this string; a tagged view
			// that is not a TextView is ignored.
			View errorContainer = selectedView.findViewWithTag("error_container");
			return errorContainer instanceof TextView ? (TextView)errorContainer : null;
		}
	}
}
