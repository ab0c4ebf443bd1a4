/*
 * Draws a StatisticsChartView into a 300 by 200 bitmap and checks its background against the
 * backgroundTopColor and backgroundBottomColor attributes, then checks its three bars. The static
 * render helper measures, lays out and draws any view into an ARGB bitmap, and
 * BadgeImageButtonTest uses it too.
 */
package com.telmezo.lib.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi")
public class StatisticsChartViewTest extends TelmezoTestCase {

	@Test
	public void drawsTheBackgroundFromItsLayoutAttributesAndThreeBars() throws Exception {
		StatisticsChartView chart = new StatisticsChartView(RuntimeEnvironment.getApplication(),
			Robolectric.buildAttributeSet().addAttribute(R.attr.backgroundTopColor, "#FF2040A0")
				.addAttribute(R.attr.backgroundBottomColor, "#FF2040A0").build());
		Bitmap bitmap = render(chart, 300, 200);

		// With both colours the same the gradient is flat, so a background pixel equals that
		// colour exactly; (150, 2) is near the top, above the bars.
		assertEquals(Color.rgb(0x20, 0x40, 0xA0), bitmap.getPixel(150, 2));
		// The bars rise from the bottom edge, each a third of the width, starting at 20, 100 and 180
		for (int x : new int[] {65, 145, 225}) {
			// Two pixels above the bottom edge, inside each bar; the bar colour is checked only as
			// a range: red over 180, green over 140, blue under 80.
			int bar = bitmap.getPixel(x, 198);
			assertTrue(Integer.toHexString(bar), Color.red(bar) > 180 && Color.green(bar) > 140 && Color.blue(bar) < 80);
		}
		// x = 10 lies left of the first bar, which starts at 20, so the bottom row there is still
		// background.
		assertEquals(Color.rgb(0x20, 0x40, 0xA0), bitmap.getPixel(10, 198));

		// The gradient goes from the top colour to the bottom one
		chart = new StatisticsChartView(RuntimeEnvironment.getApplication(),
			Robolectric.buildAttributeSet().addAttribute(R.attr.backgroundTopColor, "#FF2040A0")
				.addAttribute(R.attr.backgroundBottomColor, "#FFA04020").build());
		bitmap = render(chart, 300, 200);
		// With top #2040A0 and bottom #A04020, red goes from 0x20 at the top to 0xA0 at the
		// bottom; the limits 0x30 and 0x90 allow for the first and last rows being a little into
		// the gradient.
		assertTrue(Integer.toHexString(bitmap.getPixel(10, 2)), Color.red(bitmap.getPixel(10, 2)) < 0x30);
		assertTrue(Integer.toHexString(bitmap.getPixel(10, 198)), Color.red(bitmap.getPixel(10, 198)) > 0x90);
	}

	static Bitmap render(View view, int width, int height) {
		// EXACTLY specs force the given size whatever the view would ask for; layout then places
		// the view at the origin so the canvas covers all of it.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
