/*
 * Renders a BadgeImageButton at 40 by 40 on a white background and reads the pixel where its badge
 * dot is centred, expecting the badge colour there only after setBadgeVisible(true).
 */
package com.telmezo.lib.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make draw() paint real pixels, and mdpi makes 1 dp one pixel, so the dp sizes in
 * the comments below are pixel counts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi")
public class BadgeImageButtonTest extends TelmezoTestCase {

	@Test
	public void drawsTheBadgeDotAtTheTopRightOnlyWhenVisible() throws Exception {
		BadgeImageButton button = new BadgeImageButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		button.setBackgroundColor(Color.WHITE);
		int badge = RuntimeEnvironment.getApplication().getResources().getColor(R.color.badge_color);

		// 5 dp dot, 3 dp in from the top and right edges: centred at (40 - 8, 8)
		assertNotEquals(badge, StatisticsChartViewTest.render(button, 40, 40).getPixel(32, 8));

		button.setBadgeVisible(true);
		// The same pixel, read from a fresh render, must now hold the badge colour exactly.
		assertEquals(badge, StatisticsChartViewTest.render(button, 40, 40).getPixel(32, 8));
	}
}
