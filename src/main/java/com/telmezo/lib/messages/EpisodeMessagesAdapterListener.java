package com.telmezo.lib.messages;

import com.telmezo.lib.api.resources.EpisodeMessage;

/**
 * Actions asked from the rows of an EpisodeMessagesAdapter. The adapter only reports them; the
 * listener does the work (through EpisodeManager, for instance).
 */
public interface EpisodeMessagesAdapterListener {

	/**
	 * Ban the author of the message
	 */
	void onBanClick(EpisodeMessage message);

	/**
	 * Delete the (published) message
	 */
	void onDeleteClick(EpisodeMessage message);

	/**
	 * Send again the message whose send failed
	 */
	void onRetryClick(EpisodeMessage message);
}
