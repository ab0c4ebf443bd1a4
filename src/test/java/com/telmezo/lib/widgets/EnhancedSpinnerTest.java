/*
 * Checks that EnhancedSpinner.setError shows the error on the selected row's view tagged
 * "error_container". The adapter tags every row view it makes, so the selected row is itself that
 * container.
 */
package com.telmezo.lib.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmezo.custom.TelmezoTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EnhancedSpinnerTest extends TelmezoTestCase {

	@Test
	public void showsTheErrorOnTheSelectedViewsErrorContainer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnhancedSpinner spinner = new EnhancedSpinner(activity, Robolectric.buildAttributeSet().build());
		spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, new String[] {"Rock", "Jazz"}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Each view from getView carries the tag, so the error container is the row's own
				// TextView.
				view.setTag("error_container");
				return view;
			}
		});
		activity.setContentView(spinner);
		// Selecting "Jazz" and idling the looper lets the spinner build the selected view before
		// the error is set.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		spinner.setError("Pick a genre");

		TextView selected = (TextView) spinner.getSelectedView();
		assertEquals("Jazz", selected.getText().toString());
		// TextView.getError returns the text that setError put on that view.
		assertEquals("Pick a genre", selected.getError().toString());
	}
}
