package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Show;

/**
 * Event for a show loaded or changed.
 */
public class ShowUpdateSuccessEvent {
	private final Show _show;
	
	public ShowUpdateSuccessEvent(Show show) {
		_show = show;
	}
	
	public final Show getShow() {
		return _show;
	}
}
