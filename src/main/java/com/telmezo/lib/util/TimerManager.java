package com.telmezo.lib.util;

import java.util.Timer;

/**
 * Very simple timer manager that shares a swiss timer  
 */
public class TimerManager {

	private Timer _swissTimer;
	
	/**
	 * Return the swiss timer object
	 */
	public final synchronized Timer getSwissTimer() {
		// Created once per manager on first use; synchronized so all callers share one timer
		// thread.
		if (_swissTimer == null) {
			_swissTimer = new Timer("Swiss timer");
		}
		
		return _swissTimer; 
	}
}
