/*
 * Plays one episode as an optional preroll followed by the episode content, each in its own
 * AudioPlayer. It reduces their states to a single State reported to one StreamingPlayerListener.
 * play() prepares both players at once, while _currentPlayer decides whose callbacks count, and
 * the preroll listener hands over to the content player when the preroll ends. _positionOffset
 * holds the content start offset plus any position gathered before a stop, so getCurrentPosition()
 * stays continuous across stop() and later play() calls.
 */
package com.telmezo.lib.audio.player;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingPlayer implements WaveformSource {

	private final Logger _logger = LoggerFactory.getLogger(StreamingPlayer.class);
	
	private final int _episodeId;
	private int _positionOffset;
	private final ApiManager _apiManager;
	private final boolean _waveformEnabled;
	protected AudioPlayer _prerollPlayer;
	protected AudioPlayer _contentPlayer;
	protected AudioPlayer _currentPlayer;
	private State _currState;
	private StreamingPlayerListener _listener;
	private final String _referrer;
	/**
	 * Limits the preroll to the first play from offset 0 on this instance; later plays from 0 go
	 * straight to the content.
	 */
	private boolean _prerollPlayed;

	private final AudioPlayerListener _prerollPlayerListener;
	private final AudioPlayerListener _contentPlayerListener;

	public enum State {
		BUFFERING,
		PLAYING,
		STOPPED,
		ERROR
	}

	public StreamingPlayer(int episodeId, ApiManager apiManager, boolean waveformEnabled, String referrer) {
		_episodeId = episodeId;
		_positionOffset = 0;
		_apiManager = apiManager;
		_waveformEnabled = waveformEnabled;
		_prerollPlayer = null;
		_contentPlayer = null;
		_currentPlayer = null;
		_currState = State.STOPPED;
		_listener = null;
		_referrer = referrer;
		_prerollPlayed = false;

		_prerollPlayerListener = new PrerollPlayerListener();
		_contentPlayerListener = new ContentPlayerListener();
	}

	public void setListener(StreamingPlayerListener listener) {
		_listener = listener;
	}

	@Override
	public WaveformSource.Point getWaveformPoint() {
		// Follows whichever player is current, so the waveform comes from the preroll first and
		// then from the content.
		return _currentPlayer != null ? _currentPlayer.getWaveformPoint() : null;
	}

	public State getState() {
		return _currState;
	}

	public void play(int offset) {
		// If already playing, stop it
		stop();

		// Negative offsets are clamped to 0. This also replaces the offset that stop() accumulated
		// just above.
		_positionOffset = Math.max(0, offset);

		// Create the preroll player
		if (_positionOffset == 0 && !_prerollPlayed) {
			_prerollPlayer = _createAudioPlayer(TelmezoAudioPlayer.Type.PREROLL, _apiManager, _episodeId, 0, _waveformEnabled, _referrer);
			_prerollPlayer.setListener(_prerollPlayerListener);
			_prerollPlayed = true;
		}

		// Create the content player
		_contentPlayer = _createAudioPlayer(TelmezoAudioPlayer.Type.EPISODE, _apiManager, _episodeId, _positionOffset, _waveformEnabled, _referrer);
		_contentPlayer.setListener(_contentPlayerListener);

		_currentPlayer = _prerollPlayer != null ? _prerollPlayer : _contentPlayer;

		// Both are prepared together, so fetching and buffering the content proceed while the
		// preroll plays. Content callbacks are ignored until the content becomes current.
		if (_prerollPlayer != null) _prerollPlayer.prepare();
		_contentPlayer.prepare();
	}

	public void stop() {
		if (_prerollPlayer != null) {
			// The listener is cleared before stopping and releasing, so release() cannot report
			// STOPPED into the handlers below.
			_prerollPlayer.setListener(null);
			_prerollPlayer.stop();
			_prerollPlayer.release();
			_prerollPlayer = null;
		}

		if (_contentPlayer != null) {
			_contentPlayer.setListener(null);
			// The position is read before release, so getCurrentPosition() still returns it (start
			// offset included) after the stop.
			_positionOffset += _contentPlayer.getCurrentPosition();
			// For example, after play(30000) with the content player at 5000, _positionOffset is
			// now 35000.
			_contentPlayer.stop();
			_contentPlayer.release();
			_contentPlayer = null;
		}

		// Reported once here for both players, and only if the state actually changes.
		_setState(State.STOPPED);
	}

	public int getCurrentPosition() {
		int output = _positionOffset;
		// The content stream was requested from _positionOffset, so its own position is added to
		// it: an offset of 30000 plus 5000 played gives 35000.
		if (_contentPlayer != null) output += _contentPlayer.getCurrentPosition();
		return output;
	}

	protected AudioPlayer _createAudioPlayer(TelmezoAudioPlayer.Type type, ApiManager apiManager, int episodeId, int offset, boolean waveformEnabled, String referrer) {
		return new TelmezoAudioPlayer(type, apiManager, episodeId, offset, waveformEnabled, referrer);
	}

	private void _setState(State state) {
		// Repeated states are dropped, so the listener hears only actual changes.
		if (_currState != state) {
			_currState = state;

			if (_listener != null) {
				_listener.onStreamingPlayerStateChange(this, _currState);
			}
		}
	}

	private class ContentPlayerListener implements AudioPlayerListener {

		public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state) {
			_logger.info("Content state changed to " + state);
			
			// Content events are ignored while the preroll is current; the preroll listener checks
			// the content state itself at handover.
			if (player != _currentPlayer) {
				return;
			}

			switch (state) {
				case IDLE:
					break;
				case PREPARING:
				case BUFFERING:
					_setState(State.BUFFERING);
					break;
				case READY_TO_PLAY:
					// Playback starts as soon as the player is ready, so callers of play() need no
					// second call.
					player.play();
					break;
				case PLAYING:
					_setState(State.PLAYING);
					break;
				case STOPPED:
					_setState(State.STOPPED);
					break;
				case ERROR:
					_setState(State.ERROR);
					break;
			}
		}
	}
	
	private class PrerollPlayerListener implements AudioPlayerListener {

		public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state) {
			_logger.info("Preroll state changed to " + state);
			
			if (player != _currentPlayer) {
				return;
			}

			switch (state) {
				case IDLE:
					break;
				case PREPARING:
				case BUFFERING:
					_setState(State.BUFFERING);
					break;
				case READY_TO_PLAY:
					player.play();
					break;
				case PLAYING:
					_setState(State.PLAYING);
					break;
				case STOPPED:
				case ERROR:
					// The preroll is over: switch to the content player
					_currentPlayer = _contentPlayer;

					if (_contentPlayer.getState() == AudioPlayer.State.READY_TO_PLAY) {
						_contentPlayer.play();
					} else if (_contentPlayer.getState() == AudioPlayer.State.ERROR) {
						_setState(State.ERROR);
					} else {
						// If the content is not ready yet, buffering is reported. Its later
						// READY_TO_PLAY now passes the current-player check and starts playback.
						_setState(State.BUFFERING);
					}
					break;
			}
		}
	}

}
