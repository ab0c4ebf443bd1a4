/*
 * Shows the live chat for the episode currently loaded in the player. Player loading events drive
 * the message stream: a loaded episode gets a fresh ChatMessagesAdapter that loads its first page,
 * plus a realtime listener for ban and unban notices, and an unloaded one tears both down. Send
 * and delete state events then update the adapter in place. Typed messages go through ensureLogin
 * with request ID 1 before EpisodeManager sends them.
 */
package com.telmezo.custom.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapterListener;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

import de.greenrobot.event.EventBus;

public class ChatFragment extends BaseFragment {

    private DataManager _dataManager;
    private UserManager _userManager;
    private PlayerManager _playerManager;
    private EpisodeManager _episodeManager;
    private EpisodeRealtimeManager _realtimeManager;
    /**
     * One listener instance is kept so the same object can be removed from the realtime manager
     * that it was added to.
     */
    private MessagesRealtimeListener _realtimeListener;

    private EditText _textField;
    private TextView _bannedText;
    private PaginatedListView _messagesList;
    private ChatMessagesAdapter _messagesAdapter;
    private View _emptyView;

    /**
     * True only when a user is logged in and owns the loaded episode; it is passed to the adapter
     * and to sendMessage.
     */
    private boolean _canModify;
    /**
     * Null while no episode is loaded; _stopMessagesStream relies on it to know which episode to
     * detach the listener from.
     */
    private Integer _episodeId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);
        _realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
        _episodeManager = Managers.getManager(EpisodeManager.class);
        _playerManager = Managers.getManager(PlayerManager.class);
        _realtimeListener = new MessagesRealtimeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat, container, false);

        _textField = (EditText) view.findViewById(R.id.chat_send_message);
        _bannedText = (TextView) view.findViewById(R.id.chat_send_banned);
        _emptyView = view.findViewById(R.id.chat_empty_view);
        _messagesList = (PaginatedListView) view.findViewById(R.id.chat_messages_view);

        MessagesListHandler messagesListHandler = new MessagesListHandler();
        _messagesList.setOnTouchListener(messagesListHandler);
        _messagesList.setEmptyView(_emptyView);

        _registerInputListener();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Manually trigger the event handler with the current player state in order to
        // start the messages stream, then register to the event bus
        onEventMainThread(new PlayerLoadingChangeEvent(
            _playerManager,
            _playerManager.getLoadingState(),
            _playerManager.getCurrentEpisode()
        ));

        // Registering after the manual call means an episode already loaded before this fragment
        // existed still starts the stream, and later changes then arrive through the bus.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first keeps bus events from reaching an adapter that is about to be
        // released.
        EventBus.getDefault().unregister(this);
        _stopMessagesStream();
        super.onDestroyView();
    }

    @Override
    public String getAnalyticsViewName() {
        return "/chat";
    }

    @Override
    protected void onEnsureLoginResult(int requestId, Bundle payload, boolean success, User user) {
        // Request ID 1 and the "message_to_send" key match what onEditorAction passes to
        // ensureLogin. The field is cleared only once login succeeded and the message was handed
        // off.
        if (requestId == 1 && success) {
            _episodeManager.sendMessage(_episodeId, payload.getString("message_to_send"), _canModify);
            _textField.setText("");
        }
    }

    private void _registerInputListener() {
        SendChatMessageListener listener = new SendChatMessageListener();
        _textField.setOnEditorActionListener(listener);
        _textField.setOnFocusChangeListener(listener);
    }

    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
        // The event can arrive while no view or stream exists, in which case the new color is
        // picked up at the next _startMessagesStream from the app data.
        if (getView() != null && _messagesAdapter != null) {
            _messagesAdapter.setSelectedColor(event.getApp().getSkinSelectionColor());
        }
    }

    public void onEventMainThread(PlayerLoadingChangeEvent event) {
        if (getView() != null) {
            switch (event.getState()) {
                case UNLOADED:
                    _stopMessagesStream();
                    // The ID is cleared only after stopping, because _stopMessagesStream needs it
                    // to remove the realtime listener.
                    _episodeId = null;
                    _canModify = false;
                    break;

                case LOADED:
                    User user = _userManager.getUser();

                    _episodeId = event.getEpisode().getEpisodeId();
                    // Example: logged-in user 7 and episode owner 7 give true; no logged-in user
                    // gives false.
                    _canModify = user != null && user.getUserId() == event.getEpisode().getUserId();

                    _startMessagesStream();
                    break;
            }
        }
    }

    public void onEventMainThread(EpisodeMessageSendStateChangeEvent event) {
        if (getView() == null || _messagesAdapter == null) {
            return;
        }

        EpisodeMessage message = event.getMessage();

        switch (event.getState()) {
            case SENDING:
                // A message being sent is inserted at the top position and the list scrolls to
                // wherever the adapter placed it.
                _messagesAdapter.add(0, message);
                _messagesList.smoothScrollToPosition(_messagesAdapter.getPosition(message));
                break;

            case SUCCESS:
            case FAILURE:
                _messagesAdapter.update(message);
                break;
        }

        // Check if the error is related to the current user not being authorized (banned)
        if (_userManager.getUser() != null) {
            if (event.getState() == EpisodeMessageSendStateChangeEvent.State.FAILURE) {
                if (event.getError() != null && event.getError().isUnauthorized()) {
                    _onUserBanned(_userManager.getUser().getUserId());
                }
            }
        }
    }

    public void onEventMainThread(EpisodeMessageDeleteStateChangeEvent event) {
        if (getView() == null || _messagesAdapter == null) {
            return;
        }

        EpisodeMessage message = event.getMessage();

        switch (event.getState()) {
            case SENDING:
            case FAILURE:
                _messagesAdapter.update(message);
                break;

            case SUCCESS:
                // Only a confirmed delete removes the row; pending or failed deletes keep it and
                // redraw its status.
                _messagesAdapter.remove(message);
                break;
        }
    }

    /**
     * _episodeId must be set before this call, since it is unboxed into the adapter's int
     * parameter. Input visibility is reset so a ban shown for an earlier episode does not carry
     * over.
     */
    protected void _startMessagesStream() {
        _bannedText.setVisibility(View.GONE);
        _textField.setVisibility(View.VISIBLE);

        // Instance
        _messagesAdapter = new ChatMessagesAdapter(
            _episodeId,
            _canModify,
            _dataManager.getApp().getSkinSelectionColor()
        );
        _messagesList.setAdapter(_messagesAdapter);

        // Register events
        _messagesAdapter.setEpisodeMessagesListener(new MessagesItemHandler());

        // Initial loading
        _messagesAdapter.loadFirstPage();

        // Add the realtime listener
        _realtimeManager.addListener(_episodeId, _realtimeListener);
        // Tells the realtime manager that messages for this episode may be read now that a
        // listener is attached.
        _realtimeManager.setCanReadMessages(_episodeId, true);
    }

    /**
     * Can be called when no stream is running: the adapter and listener steps are each guarded, so
     * repeated calls from UNLOADED and onDestroyView do nothing extra.
     */
    protected void _stopMessagesStream() {
        if (_messagesAdapter != null) {
            _messagesList.setAdapter(null);
            _messagesAdapter.setEpisodeMessagesListener(null);
            _messagesAdapter.release();
            _messagesAdapter = null;
        }

        if (_episodeId != null) {
            _realtimeManager.removeListener(_episodeId, _realtimeListener);
        }
    }

    private void _onUserBanned(int userId) {
        // Every message by the banned author is removed from the list, whoever the author is; the
        // input is hidden only when the banned author is the current user.
        _messagesAdapter.removeByAuthorId(userId);

        // If is me, block input
        if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
            _textField.setVisibility(View.GONE);
            _bannedText.setVisibility(View.VISIBLE);
        }
    }

    private void _onUserUnbanned(int userId) {
        // If is me, enable input
        if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
            _textField.setVisibility(View.VISIBLE);
            _bannedText.setVisibility(View.GONE);
        }
    }

    private class MessagesItemHandler implements EpisodeMessagesAdapterListener {
        @Override
        public void onBanClick(EpisodeMessage message) {
            // Banning is not handled here
        }

        @Override
        public void onDeleteClick(EpisodeMessage message) {
            _episodeManager.deleteMessage(message);
        }

        @Override
        public void onRetryClick(EpisodeMessage message) {
            _episodeManager.sendMessage(message);
        }
    }

    private class MessagesListHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch that starts on the list closes open message actions. Returning false
            // leaves the touch to the list, so scrolling still works.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (_messagesAdapter != null) {
                    _messagesAdapter.closeActions();
                }
            }

            return false;
        }
    }

    /**
     * Sends the typed message when the send action is triggered on the keyboard
     */
    private class SendChatMessageListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Nothing to do
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            boolean success = false;

            // Only the keyboard send action is handled. Empty text and other actions return false
            // so the editor applies its default handling, and true marks the send as consumed.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Check if the message isn't empty
                String message = textView.getText().toString();
                if (StringUtil.isEmpty(message)) {
                    return success;
                }

                Bundle payload = new Bundle();
                payload.putString("message_to_send", message);

                // Prompt user to log in
                ensureLogin(1, payload);

                success = true;
            }

            return success;
        }
    }

    /**
     * Forwards realtime ban and unban notices to the fragment's handlers, which update the list
     * and toggle the input.
     */
    private final class MessagesRealtimeListener extends EpisodeRealtimeListenerBase {
        @Override
        public void onUserBanned(User user) {
            ChatFragment.this._onUserBanned(user.getUserId());
        }

        @Override
        public void onUserUnbanned(User user) {
            ChatFragment.this._onUserUnbanned(user.getUserId());
        }
    }
}
