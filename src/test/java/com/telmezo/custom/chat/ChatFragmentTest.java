package com.telmezo.custom.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The chat of the playing episode (1040, LIVE, 30 messages), opened as a user does: play button of
 * the first track, then the player's chat button.
 */
public class ChatFragmentTest extends TelmezoTestCase {

	/**
	 * These three fields are set by openChat and read by every helper below, so openChat must run
	 * first in each test.
	 */
	private MainActivity _main;
	private ListView _list;
	private EditText _field;

	@Test
	public void sendAsksForLoginThenShowsSendingThenSent() throws Exception {
		openChat();
		type("Hello from the test");
		// Sending while signed out starts LoginActivity for a result instead of sending, so the
		// list still holds its 20 messages.
		ShadowActivity.IntentForResult request = shadowOf(_main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(20, messages().getCount());

		// The login screens close on sign-in and hand the request back: the text is sent
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		signIn("listener@example.com", "listener-pass");
		waitFor("the login screens to close", () -> login.isFinishing());
		// The login's result code and data are handed to the main activity here, as the system
		// does when the login activity finishes.
		shadowOf(_main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		// Position 0 is the newest message: it shows at once as pending and the field is cleared,
		// before the server answers.
		assertEquals("Hello from the test", text(0));
		assertEquals("pending", status(0));
		assertEquals("", _field.getText().toString());
		waitFor("the message to be sent", () -> "sent".equals(status(0)));
		JSONObject onServer = serverMessages().getJSONObject(0);
		assertEquals("Hello from the test", onServer.getString("text"));
		// 11 is the signed-in listener's id, the same one the support email in MenuActivityTest
		// shows.
		assertEquals(11, onServer.getJSONObject("author").getInt("user_id"));
		// Once sent, the local item takes the id the server gave it, and the list grows from 20 to
		// 21.
		assertEquals(onServer.getInt("message_id"), item(0).getMessageId());
		assertEquals(21, messages().getCount());
	}

	@Test
	public void refusedSendShowsFailedAndRetrySendsItAgain() throws Exception {
		signIn("listener@example.com", "listener-pass");
		openChat();
		// The failure is set up after openChat has loaded the list, so only the send is refused.
		standIn("/_standin/fail", "path_prefix=/episode/1040/messages&status=500&count=1");
		type("Try me");
		waitFor("the send to fail", () -> "failed".equals(status(0)));
		assertEquals(21, messages().getCount());
		assertEquals(View.VISIBLE, _field.getVisibility());
		// The newest message on the server is still 30, so the failed message never reached it.
		assertEquals(30, serverMessages().getJSONObject(0).getInt("message_id"));

		// Long press offers retry (no delete: it is not published), which sends it in its row
		View row = row(0);
		assertTrue(row.performLongClick());
		// The row is fetched again after the long press, because getView builds a new view that
		// shows the new state.
		row = row(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_item_actions).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.chat_item_delete_button).getVisibility());
		row.findViewById(R.id.chat_item_retry_button).performClick();
		// The retry reuses the same row, pending again, and the count stays at 21 instead of
		// adding a second copy.
		assertEquals("pending", status(0));
		waitFor("the retry to be sent", () -> "sent".equals(status(0)));
		assertEquals(21, messages().getCount());
		assertEquals("Try me", serverMessages().getJSONObject(0).getString("text"));
		// The retried text is now the newest on the server, ahead of message 30.
		assertEquals(30, serverMessages().getJSONObject(1).getInt("message_id"));
	}

	@Test
	public void emptyMessageIsNotSent() throws Exception {
		signIn("listener@example.com", "listener-pass");
		openChat();
		// Whitespace only counts as empty: nothing is added, the field keeps its text and no login
		// is asked for.
		_field.setText("   ");
		_field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, messages().getCount());
		assertEquals("   ", _field.getText().toString());
		assertNull(shadowOf(_main).getNextStartedActivity());
		assertEquals(30, serverMessages().getJSONObject(0).getInt("message_id"));
	}

	@Test
	public void ownMessageMayBeDeletedOthersNot() throws Exception {
		signIn("listener@example.com", "listener-pass");
		openChat();
		// 30 is Lena's, 29 Marco's
		assertFalse(shownRow(1).performLongClick());
		// A long press on another author's row opens no actions. On the own row, the retry button
		// stays hidden because that message was not refused.
		assertEquals(View.GONE, row(1).findViewById(R.id.chat_item_actions).getVisibility());
		assertTrue(row(0).performLongClick());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chat_item_actions).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.chat_item_retry_button).getVisibility());
		// A plain click on the row closes its open actions again.
		row(0).performClick();
		assertEquals(View.GONE, row(0).findViewById(R.id.chat_item_actions).getVisibility());

		// A refused delete keeps the row, marked, and it may be deleted again
		standIn("/_standin/fail", "path_prefix=/episode/1040/message/&status=500&count=1");
		row(0).performLongClick();
		row(0).findViewById(R.id.chat_item_delete_button).performClick();
		assertEquals("pending", status(0));
		waitFor("the delete to fail", () -> "failed".equals(status(0)));
		// After the refused delete, the row still holds message 30.
		assertEquals(30, item(0).getMessageId());

		row(0).performLongClick();
		row(0).findViewById(R.id.chat_item_delete_button).performClick();
		assertEquals("pending", status(0));
		// The second delete goes through: message 29 moves to the top both locally and on the
		// server, and the list drops from 20 to 19.
		waitFor("the row to go", () -> item(0).getMessageId() == 29);
		assertEquals(19, messages().getCount());
		assertEquals(29, serverMessages().getJSONObject(0).getInt("message_id"));
	}

	@Test
	public void episodeOwnerMayDeleteAnyMessage() throws Exception {
		signIn("owner@example.com", "owner-pass");
		openChat();
		// The owner did not write 29, yet the delete is offered and carried out, and 28 moves up
		// into its row.
		assertEquals(29, item(1).getMessageId());
		assertTrue(row(1).performLongClick());
		row(1).findViewById(R.id.chat_item_delete_button).performClick();
		assertEquals("pending", status(1));
		waitFor("Marco's message to go", () -> item(1).getMessageId() == 28);
		assertEquals(28, serverMessages().getJSONObject(1).getInt("message_id"));
	}

	@Test
	public void scrollingDownLoadsOlderMessages() throws Exception {
		openChat();
		// The first page holds 20 messages, ids 30 down to 11. Selecting the last one makes the
		// list ask for the older ones.
		assertEquals(11, item(19).getMessageId());
		_list.setSelection(19);
		waitFor("the older messages", () -> messages().getCount() == 30);
		// After paging, all 30 messages are listed newest first with no gaps or repeats. Position
		// i holds id 30 - i, so position 29 holds 1.
		for (int i = 0; i < 30; i++) {
			assertEquals(30 - i, item(i).getMessageId());
		}
	}

	@Test
	public void realtimeMessagesAppearAndDisappear() throws Exception {
		signIn("listener@example.com", "listener-pass");
		openChat();
		waitForChannel();
		// The own message is sent first so that it can be seen to move down to position 1 when the
		// realtime one arrives.
		type("Mine");
		waitFor("my message to be sent", () -> "sent".equals(status(0)));

		// The message is published as user 12, and its text mixes emoticon codes with a link. The
		// assertion below expects the codes to be replaced in the text but the :D inside the link
		// to be left as it is.
		String published = standIn("/_standin/publish", "episode_id=1040&user_id=12&text=" + URLEncoder.encode("Live now :smile: :) <3 http://example.com/:D", "UTF-8"));
		waitFor("Marco's message", () -> messages().getCount() == 22);
		assertEquals("Marco Talker", ((TextView) row(0).findViewById(R.id.chat_item_author_name)).getText().toString());
		assertEquals("Live now \uD83D\uDE04 \uD83D\uDE42 \u2764 http://example.com/:D", text(0));
		assertEquals("Mine", text(1));

		// The publish answer carries the new message's id, which the delete route then needs.
		int id = new JSONObject(published).getJSONObject("message").getInt("message_id");
		standIn("/_standin/delete", "episode_id=1040&message_id=" + id);
		waitFor("Marco's message to go", () -> messages().getCount() == 21);
		assertEquals("Mine", text(0));
	}

	@Test
	public void banRemovesTheUsersMessagesAndBlocksInputUntilUnban() throws Exception {
		signIn("listener@example.com", "listener-pass");
		openChat();
		waitForChannel();
		TextView banned = (TextView) _main.findViewById(R.id.chat_send_banned);
		// Banning user 11, the signed-in listener, hides the input and shows the banned text
		// without any action in the app.
		standIn("/_standin/ban", "episode_id=1040&user_id=11");
		waitFor("the banned text", () -> banned.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, _field.getVisibility());
		for (int i = 0; i < messages().getCount(); i++) {
			assertTrue(item(i).getAuthorId() != 11);
		}
		// The ban also removes user 11's messages from the list: it falls from 20 to 13, so 7 of
		// the loaded page were theirs.
		assertEquals(13, messages().getCount());

		standIn("/_standin/unban", "episode_id=1040&user_id=11");
		waitFor("the input", () -> _field.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, banned.getVisibility());

		// A send refused as unauthorized blocks the input as well
		standIn("/_standin/fail", "path_prefix=/episode/1040/messages&status=403&count=1");
		type("Let me in");
		waitFor("the banned text", () -> banned.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, _field.getVisibility());
		// The refused message is not kept, so the count stays at 13.
		assertEquals(13, messages().getCount());
	}

	/**
	 * Starts the app, plays the first track (1040) and opens its chat once its messages are listed.
	 */
	private void openChat() throws Exception {
		_main = startApp();
		ListView tracks = (ListView) _main.findViewById(R.id.show_tracks_list);
		tracks.getChildAt(0).findViewById(R.id.track_play_button).performClick();
		final View chatButton = _main.findViewById(R.id.player_controls_chatButton);
		// The chat button is awaited rather than assumed, because it becomes visible only after
		// the play click has been handled.
		waitFor("the player's chat button", () -> chatButton.getVisibility() == View.VISIBLE);
		chatButton.performClick();
		// The panel slides in as frames are drawn
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, _main.findViewById(R.id.player_chat_container).getVisibility());
		_list = (ListView) _main.findViewById(R.id.chat_messages_view);
		_field = (EditText) _main.findViewById(R.id.chat_send_message);
		// The adapter is set later, and the first page holds 20 messages, so both are awaited
		// before any test reads the list.
		waitFor("the messages", () -> _list.getAdapter() != null && messages().getCount() == 20);
	}

	private void type(String text) {
		_field.setText(text);
		_field.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	private ChatMessagesAdapter messages() {
		ListAdapter adapter = _list.getAdapter();
		// When the list has a header or footer, getAdapter returns a HeaderViewListAdapter around
		// the chat adapter. The chat adapter is unwrapped here so that positions count messages
		// only.
		return (ChatMessagesAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	private EpisodeMessage item(int position) {
		return (EpisodeMessage) messages().getItem(position);
	}

	/**
	 * The row as the adapter draws it now
	 */
	private View row(int position) {
		// Passing null as the convert view makes the adapter build a fresh row, so each call shows
		// the item's current state rather than a recycled view.
		return messages().getView(position, null, _list);
	}

	/**
	 * The row the list shows, once laid out
	 */
	private View shownRow(int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Child indices start at the first visible position, so that position is subtracted. With
		// the list at the top, position 1 is child 1.
		return _list.getChildAt(position - _list.getFirstVisiblePosition());
	}

	private String text(int position) {
		return ((TextView) row(position).findViewById(R.id.chat_item_message_text)).getText().toString();
	}

	/**
	 * What the row's status icon tells: "pending" (spinner: sending or deleting), "failed" (error icon) or "sent" (none)
	 */
	private String status(int position) {
		ImageView icon = (ImageView) row(position).findViewById(R.id.chat_item_status);
		if (icon.getVisibility() != View.VISIBLE) {
			return "sent";
		}
		int resId = shadowOf(icon.getDrawable()).getCreatedFromResId();
		// Any other icon yields "?" plus its resource id, so a failing assertion shows which
		// drawable was found.
		return resId == R.drawable.spinner_white ? "pending" : resId == R.drawable.chat_icon_error ? "failed" : "?" + resId;
	}


	/**
	 * Waits until the app's realtime client is subscribed to the episode's channel, so that what
	 * the stand-in sends reaches it.
	 */
	private static void waitForChannel() throws Exception {
		Field field = EpisodeRealtimeManager.class.getDeclaredField("_pusher");
		field.setAccessible(true);
		// The Pusher client is read once through reflection, because the field is private. The
		// same client instance is then polled while waiting.
		final Pusher pusher = (Pusher) field.get(Managers.getManager(EpisodeRealtimeManager.class));
		// getChannel is checked for null first because the channel may not exist yet. Only a
		// subscribed channel counts.
		waitFor("the realtime channel", () -> pusher.getChannel("episode-1040") != null && pusher.getChannel("episode-1040").isSubscribed());
	}

	/**
	 * The episode's messages as the stand-in lists them, newest first
	 */
	private static JSONArray serverMessages() throws Exception {
		// With limit=100, the 30 messages and any sent in a test come back in one read, and index
		// 0 is the newest.
		return standInGet("/episode/1040/messages?limit=100").getJSONArray("messages");
	}
}
