package com.telmezo.lib.realtime;

import android.os.Handler;
import android.os.Looper;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.telmezo.android.http.HttpHost;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realtime events of episodes, through a Pusher connection to the realtime host.
 * 
 * The connection is opened when the first listener is added. Each episode with at least one
 * listener is subscribed to its channel "episode-<id>", and unsubscribed when its last listener is
 * removed. The channel's events (new message, deleted message, user banned, user unbanned) are
 * parsed on the Pusher thread and handed to the episode's listeners on the main thread; message
 * events only while setCanReadMessages(episodeId, true) holds.
 * 
 * addListener, removeListener and setCanReadMessages are called on the main thread, where the
 * listeners are also notified, so the episodes' state is only touched there.
 */
public class EpisodeRealtimeManager {

	private static final String CHANNEL_PREFIX = "episode-";
	private static final String EVENT_MESSAGE_NEW = "message_new";
	private static final String EVENT_MESSAGE_DELETED = "message_deleted";
	private static final String EVENT_USER_BANNED = "user_banned";
	private static final String EVENT_USER_UNBANNED = "user_unbanned";

	private final Logger _logger = LoggerFactory.getLogger(EpisodeRealtimeManager.class);
	private final String _appKey;
	private final HttpHost _realtimeHost;
	private final Handler _mainHandler;
	private final Map<Integer, EpisodeChannel> _channels;
	private final ConnectionHandler _connectionHandler;
	private Pusher _pusher;

	/**
	 * @param appKey The Pusher application key
	 * @param realtimeHost The realtime host; scheme "wss" connects encrypted, "ws" unencrypted.
	 *            Without a port, Pusher's default one for the scheme is used.
	 */
	public EpisodeRealtimeManager(String appKey, HttpHost realtimeHost) {
		_appKey = appKey;
		_realtimeHost = realtimeHost;
		_mainHandler = new Handler(Looper.getMainLooper());
		_channels = new HashMap<Integer, EpisodeChannel>();
		_connectionHandler = new ConnectionHandler();
		_pusher = null;
	}

	/**
	 * Add a listener of the episode's events. The first listener of an episode subscribes its
	 * channel (and opens the connection if needed). Adding the same listener twice has no effect.
	 */
	public void addListener(int episodeId, EpisodeRealtimeListenerBase listener) {
		EpisodeChannel channel = _channels.get(episodeId);

		if (channel == null) {
			channel = new EpisodeChannel(episodeId);
			_channels.put(episodeId, channel);

			// Pusher queues the subscription until the connection is established
			_logger.debug("Subscribing to realtime channel " + channel.name);
			Pusher pusher = _getPusher();
			pusher.subscribe(channel.name, channel, EVENT_MESSAGE_NEW, EVENT_MESSAGE_DELETED, EVENT_USER_BANNED, EVENT_USER_UNBANNED);
			// Does nothing unless disconnected, so it also brings back a connection that gave up
			pusher.connect(_connectionHandler, ConnectionState.ALL);
		}

		if (!channel.listeners.contains(listener)) {
			channel.listeners.add(listener);
		}
	}

	/**
	 * Remove a listener of the episode's events. When the episode has no listener left, its
	 * channel is unsubscribed and its read flag forgotten.
	 */
	public void removeListener(int episodeId, EpisodeRealtimeListenerBase listener) {
		EpisodeChannel channel = _channels.get(episodeId);

		if (channel != null) {
			channel.listeners.remove(listener);

			if (channel.listeners.isEmpty()) {
				_channels.remove(episodeId);

				_logger.debug("Unsubscribing from realtime channel " + channel.name);
				_getPusher().unsubscribe(channel.name);
			}
		}
	}

	/**
	 * Whether the episode's message events (new and deleted messages) are handed to its listeners.
	 * Only an episode with listeners keeps the flag, so it is set after addListener.
	 */
	public void setCanReadMessages(int episodeId, boolean canRead) {
		EpisodeChannel channel = _channels.get(episodeId);

		if (channel != null) {
			channel.canReadMessages = canRead;
		} else {
			_logger.warn("Ignoring setCanReadMessages for episode " + episodeId + " which has no listeners");
		}
	}

	private Pusher _getPusher() {
		if (_pusher == null) {
			PusherOptions options = new PusherOptions();
			boolean encrypted = "wss".equalsIgnoreCase(_realtimeHost.getSchemeName()) || "https".equalsIgnoreCase(_realtimeHost.getSchemeName());

			options.setHost(_realtimeHost.getHostName());
			options.setEncrypted(encrypted);

			if (_realtimeHost.getPort() > 0) {
				options.setWsPort(_realtimeHost.getPort());
				options.setWssPort(_realtimeHost.getPort());
			}

			_pusher = new Pusher(_appKey, options);
		}

		return _pusher;
	}

	/**
	 * Hands an event to the listeners the episode has on the main thread, when it is run there.
	 * The episode is looked up again at that moment, so a channel removed in between gets nothing.
	 */
	private void _dispatch(final int episodeId, final boolean messageEvent, final EventDispatcher dispatcher) {
		_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				EpisodeChannel channel = _channels.get(episodeId);

				if (channel == null || (messageEvent && !channel.canReadMessages)) {
					return;
				}

				// A copy, since a listener may remove itself while notified
				for (EpisodeRealtimeListenerBase listener : new ArrayList<EpisodeRealtimeListenerBase>(channel.listeners)) {
					dispatcher.dispatch(listener);
				}
			}
		});
	}

	private interface EventDispatcher {
		void dispatch(EpisodeRealtimeListenerBase listener);
	}

	/**
	 * State of one episode: its channel name, listeners and read flag. It is also the Pusher
	 * listener of the channel, called on the Pusher thread.
	 */
	private class EpisodeChannel implements ChannelEventListener {
		final int episodeId;
		final String name;
		final List<EpisodeRealtimeListenerBase> listeners;
		boolean canReadMessages;

		EpisodeChannel(int episodeId) {
			this.episodeId = episodeId;
			this.name = CHANNEL_PREFIX + episodeId;
			this.listeners = new ArrayList<EpisodeRealtimeListenerBase>(2);
			this.canReadMessages = false;
		}

		@Override
		public void onSubscriptionSucceeded(String channelName) {
			_logger.debug("Subscribed to realtime channel " + channelName);
		}

		@Override
		public void onEvent(String channelName, String eventName, String data) {
			try {
				JSONObject json = new JSONObject(data);

				if (EVENT_MESSAGE_NEW.equals(eventName)) {
					final EpisodeMessage message = EpisodeMessage.createFromJson(json);
					if (message != null) {
						_dispatch(episodeId, true, new EventDispatcher() {
							@Override
							public void dispatch(EpisodeRealtimeListenerBase listener) {
								listener.onMessageNew(message);
							}
						});
					}

				} else if (EVENT_MESSAGE_DELETED.equals(eventName)) {
					final int messageId = json.getInt("message_id");
					_dispatch(episodeId, true, new EventDispatcher() {
						@Override
						public void dispatch(EpisodeRealtimeListenerBase listener) {
							listener.onMessageDeleted(messageId);
						}
					});

				} else if (EVENT_USER_BANNED.equals(eventName) || EVENT_USER_UNBANNED.equals(eventName)) {
					final User user = User.createFromJson(json.optJSONObject("user"));
					final boolean banned = EVENT_USER_BANNED.equals(eventName);
					if (user != null) {
						_dispatch(episodeId, false, new EventDispatcher() {
							@Override
							public void dispatch(EpisodeRealtimeListenerBase listener) {
								if (banned) {
									listener.onUserBanned(user);
								} else {
									listener.onUserUnbanned(user);
								}
							}
						});
					}
				}
			} catch (JSONException e) {
				_logger.error("Unable to parse realtime event " + eventName + " of " + channelName + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Logs the connection's changes and errors. Pusher reconnects by itself.
	 */
	private class ConnectionHandler implements ConnectionEventListener {
		@Override
		public void onConnectionStateChange(ConnectionStateChange change) {
			_logger.debug("Realtime connection: " + change.getPreviousState() + " -> " + change.getCurrentState());
		}

		@Override
		public void onError(String message, String code, Exception e) {
			_logger.warn("Realtime connection error " + code + ": " + message, e);
		}
	}
}
