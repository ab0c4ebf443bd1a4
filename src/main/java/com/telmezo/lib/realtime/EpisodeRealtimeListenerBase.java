package com.telmezo.lib.realtime;

import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;

/**
 * Listener of an episode's realtime channel, registered with EpisodeRealtimeManager.addListener.
 * Every method runs on the main thread and does nothing by default, so a listener overrides only
 * the events it needs. Message events arrive only while the episode's messages may be read
 * (EpisodeRealtimeManager.setCanReadMessages).
 */
public abstract class EpisodeRealtimeListenerBase {

	/**
	 * A user has been banned from the episode's chat
	 */
	public void onUserBanned(User user) {}

	/**
	 * A user has been unbanned from the episode's chat
	 */
	public void onUserUnbanned(User user) {}

	/**
	 * A message has been published in the episode's chat
	 */
	public void onMessageNew(EpisodeMessage message) {}

	/**
	 * A message has been deleted from the episode's chat
	 * 
	 * @param messageId The server id of the deleted message
	 */
	public void onMessageDeleted(int messageId) {}
}
