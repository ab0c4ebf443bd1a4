/*
 * Immutable event reporting one step in sending an episode message: the message, its state and,
 * for a failure, the API error.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.resources.EpisodeMessage;

public class EpisodeMessageSendStateChangeEvent {
	private final EpisodeMessage 	_message;
	private final State				_state;
	private final ApiError			_error;
	
	public static enum State {
		SENDING, SUCCESS, FAILURE
	}

	/**
	 * The two-argument form leaves the error null, which is how the sending and success steps are
	 * posted.
	 */
	public EpisodeMessageSendStateChangeEvent(EpisodeMessage message, State state) {
		this(message, state, null);
	}
	
	public EpisodeMessageSendStateChangeEvent(EpisodeMessage message, State state, ApiError error) {
		_message = message;
		_state = state;
		_error = error;
	}
	
	public EpisodeMessage getMessage() {
		return _message;
	}
	
	public State getState() {
		return _state;
	}
	
	/**
	 * Null unless a non-null error was given to the three-argument constructor.
	 */
	public ApiError getError() {
		return _error;
	}
}
