/*
 * Contract for a stream player whose lifecycle is tracked through State, with changes reported to
 * a listener, and which also supplies waveform points.
 */
package com.telmezo.lib.audio.player;

import com.telmezo.lib.waveform.WaveformSource;

public interface AudioPlayer extends WaveformSource {
	
	public void setListener(final AudioPlayerListener listener);
	
	public void release();
	public void prepare();
	public void play();
	public void stop();
	public int getCurrentPosition();
	public State getState();
	
	
	public enum State {
		IDLE, PREPARING, READY_TO_PLAY, PLAYING, BUFFERING, STOPPED, ERROR
	}

}
