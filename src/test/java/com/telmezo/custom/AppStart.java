package com.telmezo.custom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.telmezo.custom.prod.app_30397.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test -Dtest=AppStart): starts the stand-in server, runs the app from its
 * launcher to the main screen, prints what the screen shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart extends TelmezoTestCase {

	@Test
	public void start() throws Exception {
		MainActivity main = startApp();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		ListView tracks = (ListView) main.findViewById(R.id.show_tracks_list);
		System.out.println("Action bar: " + shownTexts(main.getSupportActionBar().getCustomView()));
		System.out.println("Screen: " + shownTexts(main.findViewById(R.id.main_frame)));
		System.out.println("Tracks listed: " + (tracks.getAdapter().getCount()));
		System.out.println("Screenshot: " + screenshot(main, "main").getAbsolutePath());
	}
}
