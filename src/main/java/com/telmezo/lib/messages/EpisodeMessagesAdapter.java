package com.telmezo.lib.messages;

import android.view.View;

import com.telmezo.lib.api.ApiCallback;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.lists.PagerMoreListViewAdapter;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Messages of an episode, newest first. Older messages are paged through the API with the id of
 * the oldest message received as cursor; new and deleted messages of the episode come from the
 * realtime channel (EpisodeRealtimeManager), for as long as the adapter is not released.
 * 
 * The owner of the list adds the messages this device sends (add(0, message)) and updates or
 * removes them as their send and delete states change. A message already in the list is never
 * added twice: a message sent again (retry) is updated where it is, and a realtime message whose
 * local id is one this device sent is skipped, since it is in the list already.
 * 
 * Rows open their actions on long press (only when a delete or retry applies, see _canDelete and
 * _canRetry) and close them on tap; an open row has its "actionsVisible" metadata set. Subclasses
 * bind the rows and attach the *_HANDLER listeners to their views; the views carrying them must
 * hold the row position in the R.id.list_view_position tag.
 */
public abstract class EpisodeMessagesAdapter extends PagerMoreListViewAdapter<EpisodeMessage> {

	/**
	 * Number of messages asked for each page
	 */
	public static final int PAGE_SIZE = 20;

	private static final String METADATA_ACTIONS_VISIBLE = "actionsVisible";
	private static final String METADATA_STATUS = "status";

	private final int _episodeId;
	private final boolean _canModify;
	private final ApiManager _apiManager;
	private final UserManager _userManager;
	private final EpisodeRealtimeManager _realtimeManager;
	private final RealtimeHandler _realtimeHandler;
	private EpisodeMessagesAdapterListener _messagesListener;
	private boolean _released;

	/**
	 * Asks the listener to delete the message of the clicked view's row
	 */
	protected final View.OnClickListener DELETE_CLICK_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			EpisodeMessage message = _getItemByView(view);
			closeActions();

			if (message != null && _messagesListener != null) {
				_messagesListener.onDeleteClick(message);
			}
		}
	};

	/**
	 * Asks the listener to send again the message of the clicked view's row
	 */
	protected final View.OnClickListener RETRY_CLICK_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			EpisodeMessage message = _getItemByView(view);
			closeActions();

			if (message != null && _messagesListener != null) {
				_messagesListener.onRetryClick(message);
			}
		}
	};

	/**
	 * Opens the actions of the long pressed row (closing any other), when it has any
	 */
	protected final View.OnLongClickListener OPEN_ACTIONS_HANDLER = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			EpisodeMessage message = _getItemByView(view);

			if (message == null || !(_canDelete(message) || _canRetry(message))) {
				return false;
			}

			_closeActions();
			message.setMetadata(METADATA_ACTIONS_VISIBLE, Boolean.TRUE);
			notifyDataSetChanged();

			return true;
		}
	};

	/**
	 * Closes the open actions
	 */
	protected final View.OnClickListener CLOSE_ACTIONS_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeActions();
		}
	};

	/**
	 * @param episodeId The episode whose messages are listed
	 * @param canModify Whether the current user may delete any message (the episode's owner);
	 *            otherwise only their own
	 */
	public EpisodeMessagesAdapter(int episodeId, boolean canModify) {
		super(PAGE_SIZE);

		_episodeId = episodeId;
		_canModify = canModify;
		_apiManager = Managers.getManager(ApiManager.class);
		_userManager = Managers.getManager(UserManager.class);
		_realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
		_realtimeHandler = new RealtimeHandler();
		_messagesListener = null;
		_released = false;

		// Realtime messages are handed on only while the episode may be read, which the owner
		// of the list sets with EpisodeRealtimeManager.setCanReadMessages
		_realtimeManager.addListener(_episodeId, _realtimeHandler);
	}

	public void setEpisodeMessagesListener(EpisodeMessagesAdapterListener listener) {
		_messagesListener = listener;
	}

	/**
	 * Stops the realtime messages. The adapter is not used afterwards.
	 */
	@Override
	public void release() {
		super.release();

		if (!_released) {
			_released = true;
			_realtimeManager.removeListener(_episodeId, _realtimeHandler);
		}
	}

	/**
	 * Adds the message at the position, unless it is in the list already: then it is updated
	 * where it is (a message sent again keeps its row).
	 */
	@Override
	public void add(int position, EpisodeMessage item) {
		if (contain(item)) {
			update(item);
		} else {
			super.add(position, item);
		}
	}

	/**
	 * Adds the messages not in the list yet (a page may hold messages that came from the
	 * realtime channel or from this device meanwhile).
	 */
	@Override
	public void add(Collection<EpisodeMessage> items) {
		List<EpisodeMessage> newItems = new ArrayList<EpisodeMessage>(items != null ? items.size() : 0);

		if (items != null) {
			for (EpisodeMessage item : items) {
				if (item != null && !contain(item) && !newItems.contains(item)) {
					newItems.add(item);
				}
			}
		}

		super.add(newItems);
	}

	/**
	 * Close the actions of every row
	 */
	public void closeActions() {
		if (_closeActions()) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Remove every message of the author (a banned user)
	 */
	public void removeByAuthorId(int authorId) {
		boolean removed = false;

		for (Iterator<EpisodeMessage> it = _data.iterator(); it.hasNext();) {
			if (it.next().getAuthorId() == authorId) {
				it.remove();
				removed = true;
			}
		}

		if (removed) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Whether the message's author is the signed-in user
	 */
	protected boolean _isMine(EpisodeMessage message) {
		User user = _userManager.getUser();
		return user != null && message != null && message.getAuthorId() == user.getUserId();
	}

	/**
	 * A published message (not being deleted) may be deleted by its author, and by the owner of
	 * the episode whoever wrote it
	 */
	protected boolean _canDelete(EpisodeMessage message) {
		EpisodeMessage.Status status = _getStatus(message);
		boolean published = status == EpisodeMessage.Status.SEND_SUCCESS || status == EpisodeMessage.Status.DELETE_FAILURE;

		return published && (_canModify || _isMine(message));
	}

	/**
	 * A message of the signed-in user whose send failed may be sent again
	 */
	protected boolean _canRetry(EpisodeMessage message) {
		return _getStatus(message) == EpisodeMessage.Status.SEND_FAILURE && _isMine(message);
	}

	@Override
	protected void _loadPageData(String lastId, int limit, ApiCallback<List<EpisodeMessage>> callback) {
		_apiManager.getEpisodeMessages(_episodeId, lastId, limit).notify(callback);
	}

	/**
	 * Remove the published message with the id, if listed
	 */
	private void _removeByMessageId(int messageId) {
		for (EpisodeMessage message : _data) {
			if (message.getMessageId() == messageId) {
				remove(message);
				return;
			}
		}
	}

	private EpisodeMessage.Status _getStatus(EpisodeMessage message) {
		return message != null ? message.getMetadata(METADATA_STATUS, EpisodeMessage.Status.class) : null;
	}

	/**
	 * @return whether any row had its actions open
	 */
	private boolean _closeActions() {
		boolean changed = false;

		for (EpisodeMessage message : _data) {
			if (message.getMetadata(METADATA_ACTIONS_VISIBLE, Boolean.class, false)) {
				message.setMetadata(METADATA_ACTIONS_VISIBLE, Boolean.FALSE);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * New and deleted messages of the episode, on the main thread
	 */
	private class RealtimeHandler extends EpisodeRealtimeListenerBase {
		@Override
		public void onMessageNew(EpisodeMessage message) {
			// A message this device sent is in the list already (same local id)
			if (_released || contain(message)) {
				return;
			}

			add(0, message);
		}

		@Override
		public void onMessageDeleted(int messageId) {
			if (!_released) {
				_removeByMessageId(messageId);
			}
		}
	}
}
