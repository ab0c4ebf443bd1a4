package com.telmezo.lib.progress;

/**
 * Progress of an operation whose real progress is unknown: it grows linearly with the time
 * elapsed since construction and reaches 1 after the expected duration.
 */
public class SimulatedProgressProvider implements ProgressProvider {

	private final long _startTime;
	private final int _duration;
	
	/**
	 * @param duration The expected duration of the operation, in milliseconds.
	 */
	public SimulatedProgressProvider(int duration) {
		_startTime = System.currentTimeMillis();
		_duration = duration;
	}
	
	/**
	 * The progress from 0 to 1: the elapsed time over the expected duration, capped at 1. A
	 * duration of 0 or less gives 1.
	 */
	public float getProgress() {
		if (_duration <= 0) {
			return 1f;
		}
		
		long elapsed = System.currentTimeMillis() - _startTime;
		
		return Math.max(0f, Math.min(1f, (float)elapsed / _duration));
	}
	
}
