/*
 * Immutable event that reports one stage of deleting an episode message; the message and its State
 * are fixed at construction.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.EpisodeMessage;

public class EpisodeMessageDeleteStateChangeEvent {
	private final EpisodeMessage 	_message;
	private final State				_state;
	
	/**
	 * These states match the message statuses DELETING, DELETE_SUCCESS and DELETE_FAILURE.
	 */
	public static enum State {
		/**
		 * SENDING means the delete request is under way, not that the message itself is being
		 * sent.
		 */
		SENDING, SUCCESS, FAILURE
	}

	public EpisodeMessageDeleteStateChangeEvent(EpisodeMessage message, State state) {
		_message = message;
		_state = state;
	}
	
	public EpisodeMessage getMessage() {
		return _message;
	}
	
	public State getState() {
		return _state;
	}
}
