package com.telmezo.custom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.stubs.server.StandInServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the tests: the stand-in server runs outside Robolectric's sandbox (started by the class
 * rule, before the Application reads the host settings) and is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TelmezoTestCase {

	@ClassRule
	public static final ExternalResource STAND_IN = new ExternalResource() {
		@Override
		protected void before() {
			StandInServer.startShared();
		}
	};

	@Before
	public void resetStandIn() throws Exception {
		standIn("/_standin/reset", "");
		ShadowMediaPlayer.setMediaInfoProvider(TelmezoTestCase::mediaInfo);
	}

	/**
	 * What the device's player finds at the stand-in's media URLs: a 5 s preroll, an hour of episode
	 * from the offset the stream starts at.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			Uri url = Uri.parse((String) field.get(dataSource));
			if (url.getPath().startsWith("/media/preroll/")) {
				return new ShadowMediaPlayer.MediaInfo(5000, 100);
			}
			String offset = url.getQueryParameter("offset");
			return new ShadowMediaPlayer.MediaInfo(3600000 - (offset == null ? 0 : Integer.parseInt(offset)), 100);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The sandbox keeps statics between tests: the next Application starts on a new bus.
	 */
	@After
	public void releaseStatics() throws Exception {
		Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
		defaultInstance.setAccessible(true);
		defaultInstance.set(null, null);
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Starts the app as a user does: the launcher loads the data and opens the main screen, which
	 * is returned once its first tracks are listed.
	 */
	public static MainActivity startApp() throws Exception {
		final Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor("the launcher to open the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor("the first tracks", () -> ((ListView) main.findViewById(com.telmezo.custom.prod.app_30397.R.id.show_tracks_list)).getCount() > 1);
		return main;
	}

	/**
	 * The texts of the shown TextViews under the view, in layout order.
	 */
	public static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Draws the activity's window into target/screenshots/NAME.png (with @GraphicsMode(NATIVE)).
	 */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Signs the user in as the login screens do; returns once the API calls carry the user's key.
	 */
	public static UserManager signIn(String email, String password) throws Exception {
		final UserManager users = Managers.getManager(UserManager.class);
		users.loginWithTelmezo(email, password);
		waitFor("the sign-in", () -> users.isUserLogged() && Managers.getManager(ApiManager.class).getAuthentication() != null);
		return users;
	}

	/**
	 * Waits, through ApiCallbackMainThread as the screens do, for the future; returns its result or
	 * its ApiError.
	 */
	public static <T> Object answer(ApiFuture<T> future) throws Exception {
		final Object[] answer = new Object[1];
		final boolean[] done = new boolean[1];
		future.notify(new ApiCallbackMainThread<T>(new ApiCallbackBase<T>() {
			@Override
			public void onSuccess(T result) {
				answer[0] = result;
			}

			@Override
			public void onFailure(ApiError error) {
				answer[0] = error;
			}

			@Override
			public void onDone() {
				done[0] = true;
			}
		}));
		waitFor("the API answer", () -> done[0]);
		return answer[0];
	}

	/**
	 * What the stand-in answers now to an API read, sent as the app sends it.
	 */
	public static JSONObject standInGet(String path) throws Exception {
		URLConnection connection = new URL(System.getProperty("telmezo.standin.url") + path).openConnection();
		connection.setRequestProperty("X-Telmezo-App", RuntimeEnvironment.getApplication().getString(com.telmezo.custom.prod.app_30397.R.string.config_api_app_id));
		return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * Calls a control route of the stand-in and returns its body.
	 */
	public static String standIn(String path, String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("telmezo.standin.url") + path + "?" + query).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.close();
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = scanner != null && scanner.hasNext() ? scanner.next() : "";
		if (status >= 400) {
			throw new IllegalStateException("stand-in " + path + " answered " + status + ": " + body);
		}
		return body;
	}

	/**
	 * Runs the main looper until the condition holds, while the API's threads work; fails after 10 s.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting for " + what);
	}
}
