/*
 * Implements AudioPlayer by first asking the API for a stream URL, either the preroll URL or the
 * episode URL from an offset, and then playing that URL through a NativeAudioPlayer. prepare()
 * starts the request, the main-thread callback creates and prepares the native player, and that
 * player's state changes are forwarded through _setState to the listener. Until the URL arrives,
 * play() and stop() do nothing and the position reads 0. release() cancels whichever step is
 * pending.
 */
package com.telmezo.lib.audio.player;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelmezoAudioPlayer implements AudioPlayer {

	public enum Type {
		PREROLL,
		EPISODE
	}

	private final Type _type;
	private final ApiManager _apiManager;
	private final int _episodeId;
	private final boolean _waveformEnabled;
	private final String _referrer;
	private final int _offset;

	private State _state;
	private AudioPlayerListener _listener;
	protected NativeAudioPlayer _nativePlayer;
	private final Logger _logger;
	/**
	 * The pending URL request. It is cleared by onDone or by release().
	 */
	protected ApiFuture<String> _future;

	public TelmezoAudioPlayer(Type type, ApiManager apiManager, int episodeId, int offset, boolean waveformEnabled, String referrer) {
		_type = type;
		_apiManager = apiManager;
		_episodeId = episodeId;
		_waveformEnabled = waveformEnabled;
		_referrer = referrer;
		_offset = offset;
		_state = State.IDLE;
		_listener = null;
		_nativePlayer = null;
		_logger = LoggerFactory.getLogger(TelmezoAudioPlayer.class);
		_future = null;
	}

	@Override
	public void setListener(AudioPlayerListener listener) {
		_listener = listener;
	}

	@Override
	public void prepare() {
		// Only an IDLE player starts a request, so a second prepare() or one after release() is
		// ignored.
		if (_state != State.IDLE) {
			return;
		}

		_setState(State.PREPARING);

		switch (_type) {
			case PREROLL:
				_future = _apiManager.getEpisodePrerollUrl(_episodeId);
				break;
			case EPISODE:
				_future = _apiManager.getEpisodeStreamingUrl(_episodeId, _offset, _referrer);
				break;
			default:
				_setState(State.ERROR);
				return;
		}

		// Results are delivered on the main thread, where the native player is created.
		_future.notify(new ApiCallbackMainThread<String>(new ApiCallbackBase<String>() {
			@Override
			public void onSuccess(String result) {
				_onGetStreamUrlSuccess(result);
			}

			@Override
			public void onFailure(ApiError error) {
				_onGetStreamUrlFailure(error);
			}

			@Override
			public void onDone() {
				_onGetStreamUrlDone();
			}
		}));
	}

	@Override
	public void play() {
		// Has no effect before the native player exists. READY_TO_PLAY, which only the native
		// player reports, signals when calling it is useful.
		if (_nativePlayer != null) _nativePlayer.play();
	}

	@Override
	public void stop() {
		if (_nativePlayer != null) _nativePlayer.stop();
	}

	@Override
	public void release() {
		// Cleared first so that the STOPPED state set below is not reported.
		_listener = null;

		if (_future != null) {
			_future.abort();
			_future = null;
		}

		if (_nativePlayer != null) {
			_nativePlayer.release();
			_nativePlayer = null;
		}

		_setState(State.STOPPED);
	}

	@Override
	public int getCurrentPosition() {
		return _nativePlayer == null ? 0 : _nativePlayer.getCurrentPosition();
	}

	@Override
	public State getState() {
		return _state;
	}

	@Override
	public WaveformSource.Point getWaveformPoint() {
		return _nativePlayer == null ? null : _nativePlayer.getWaveformPoint();
	}

	protected void _onGetStreamUrlSuccess(String streamUrl) {
		_logger.info(String.format("Preparing playback (episode_id: %d, type: %s, url: %s)", _episodeId, _type, streamUrl));

		_nativePlayer = _createNativePlayer(streamUrl, _waveformEnabled);
		_nativePlayer.setListener(new NativePlayerListener());
		// The ready state arrives later through NativePlayerListener.
		_nativePlayer.prepare();
	}

	protected void _onGetStreamUrlFailure(ApiError error) {
		_logger.info(String.format("Error while fetching the stream url (episode_id: %d, type: %s, code: %s, message: %s)", _episodeId, _type, error.getStatusCode(), error.getMessage()));
		_setState(State.ERROR);
	}

	protected void _onGetStreamUrlDone() {
		// Drops the finished future so release() has nothing to abort.
		_future = null;
	}

	protected NativeAudioPlayer _createNativePlayer(String streamUrl, boolean waveformEnabled) {
		return new NativeAudioPlayer(streamUrl, waveformEnabled);
	}

	protected void _setState(State state) {
		if (_state != state) {
			_logger.info(String.format("TelmezoAudioPlayer changed state from %s to %s (episode_id: %d, type: %s)", _state, state, _episodeId, _type));

			_state = state;

			if (_listener != null) {
				_listener.onAudioPlayerStateChange(this, _state);
			}
		}
	}

	private class NativePlayerListener implements AudioPlayerListener {

		@Override
		public void onAudioPlayerStateChange(AudioPlayer player, State state) {
			// IDLE and PREPARING are skipped because this wrapper is already PREPARING from
			// prepare(); every other state is mirrored.
			switch (state) {
				case IDLE:
					break;
				case PREPARING:
					break;
				case READY_TO_PLAY:
					_setState(State.READY_TO_PLAY);
					break;
				case PLAYING:
					_setState(State.PLAYING);
					break;
				case BUFFERING:
					_setState(State.BUFFERING);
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

}
