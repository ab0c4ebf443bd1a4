/*
 * Carries the new DataManager state that is posted on the event bus whenever that state changes.
 */
package com.telmezo.custom.data;

public class DataManagerStateChangeEvent {
	
	private final DataManager.State _state;

	public DataManagerStateChangeEvent(DataManager.State state) {
		_state = state;
	}
	
	public DataManager.State getState() {
		return _state;
	}
}
