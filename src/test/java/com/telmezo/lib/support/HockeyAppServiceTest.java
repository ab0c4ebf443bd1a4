/*
 * Checks that starting the app installs HockeyApp's ExceptionHandler as the default
 * uncaught-exception handler, and that a HockeyAppService built with false, false installs nothing
 * when checkForCrashes runs.
 */
package com.telmezo.lib.support;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.config.CustomAppConfig;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Test;

public class HockeyAppServiceTest extends TelmezoTestCase {

	@After
	public void clearCrashHandler() {
		// Resets the process-wide handler so a handler installed here does not carry over into
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void crashReportsAreRegisteredOnStartOnlyWhenEnabled() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		MainActivity main = startApp();
		waitFor("the crash handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

		Thread.setDefaultUncaughtExceptionHandler(null);
		new HockeyAppService(main, CustomAppConfig.getCurrent(), false, false).checkForCrashes();
		// Ten rounds of idling and 20 ms sleeps give any posted or background work about 200 ms to
		// install a handler.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(Thread.getDefaultUncaughtExceptionHandler());
	}
}
