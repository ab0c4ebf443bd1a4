/*
 * Plays a stream URL through an Android MediaPlayer and tracks its lifecycle in State. prepare()
 * starts asynchronous preparation from IDLE, and MediaPlayer callbacks are posted to the main
 * thread. There they move the state to READY_TO_PLAY, BUFFERING, PLAYING, STOPPED or ERROR, and
 * each change reaches the listener through _setState. play() and stop() act only from the states
 * they accept, so calls made out of order are ignored. When enabled at construction, a waveform
 * source is bound to the player's audio session and queried only while playing or buffering;
 * release() tears down both.
 */
package com.telmezo.lib.audio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.util.DetectionUtil;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAudioPlayer implements AudioPlayer {
	
	private final Logger _logger;
	private final String _streamUrl;
	private final MediaPlayer _player;
	private final MediaPlayerCallbacks _playerCallbacks;
	private final WaveformSource _waveformSource;
	
	private AudioPlayerListener _listener;
	private State _state;

	
	/**
	 * waveformEnabled is fixed here; if the Visualizer can't be created, _waveformSource stays
	 * null and getWaveformPoint returns null.
	 */
	public NativeAudioPlayer(final String streamUrl, final boolean waveformEnabled) {
		_streamUrl = streamUrl;
		_logger = LoggerFactory.getLogger(NativeAudioPlayer.class);
		_state = State.IDLE;
		_player = _createMediaPlayer();
		_playerCallbacks = new MediaPlayerCallbacks();

		// Create waveform source
		if (waveformEnabled) {
			// The effects attach to this player's audio session id, so the MediaPlayer must be
			// created before this call.
			_waveformSource = _createWaveformSource(_player.getAudioSessionId());
		} else {
			_waveformSource = null;
		}
	}
	
	@Override
	public void setListener(AudioPlayerListener listener) {
		_listener = listener;
	}

	@Override
	public void release() {
		// The listener is dropped first, so the final STOPPED change below is not reported.
		_listener = null;
		
		// Release waveform source
		if (_waveformSource != null && _waveformSource instanceof MediaPlayerWaveformSource) {
			((MediaPlayerWaveformSource)_waveformSource).release();
		}
		
		// Release media player
		_player.setOnPreparedListener(null);
		_player.setOnErrorListener(null);
		_player.setOnCompletionListener(null);
		_player.setOnInfoListener(null);
		
		// reset() stops any playback before release() frees the native player.
		_player.reset();
		_player.release();
		
		_setState(State.STOPPED);
	}
	
	@Override
	public void prepare() {
		// Preparation starts only from IDLE; calls in any other state do nothing.
		if (_state == State.IDLE) {
			try {
				_setState(State.PREPARING);
				
				_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				_player.setDataSource(_streamUrl);
				_player.setOnPreparedListener(_playerCallbacks);
				_player.setOnErrorListener(_playerCallbacks);
				_player.setOnCompletionListener(_playerCallbacks);
				_player.setOnInfoListener(_playerCallbacks);
				_player.setOnSeekCompleteListener(_playerCallbacks);
				// prepareAsync returns at once; onPrepared or onError later moves the state on the
				// main thread.
				_player.prepareAsync();
			} catch (Exception e) {
				// Any failure while setting the data source or listeners leaves the player in
				// ERROR, from which prepare() and play() do nothing.
				_logger.error("Unexpected exception while preparing audio player with url " + _streamUrl + " : " + e.getMessage(), e);
				_setState(State.ERROR);
			}
		}
	}

	@Override
	public void play() {
		// STOPPED is accepted so playback resumes after stop() or after the stream completes.
		if (getState() == State.READY_TO_PLAY || getState() == State.STOPPED) {
			_setState(State.PLAYING);
			_player.start();
		}
	}

	@Override
	public void stop() {
		if (getState() == State.PLAYING || getState() == State.BUFFERING) {
			// Paused rather than stopped: a stopped MediaPlayer can't start again unprepared,
			// and play() starts it again from STOPPED.
			_player.pause();
			_setState(State.STOPPED);
		}
	}
	
	@Override
	public int getCurrentPosition() {
		int pos = 0;
		
		// In IDLE, PREPARING and READY_TO_PLAY the position is not read and 0 is returned.
		switch (getState()) {
			case PLAYING:
			case BUFFERING:
			case STOPPED:
			case ERROR:
				pos = _player.getCurrentPosition();
				
			default:
				// Nothing to do
		}
		
		return pos;
	}
	
	@Override
	public WaveformSource.Point getWaveformPoint() {
		// The state is read once into a local, so both comparisons use the same value.
		State state = _state;
		
		if (_waveformSource != null && (state == State.PLAYING || state == State.BUFFERING)) {
			return _waveformSource.getWaveformPoint();
		}
		
		return null;
	}
	
	@Override
	public State getState() {
		return _state;
	}
	
	private void _setState(State state) {
		// Transitions to the same state are suppressed, so the listener hears each change once, on
		// the thread that calls this method.
		if (_state != state) {
			_logger.info(String.format("Changed state from %s to %s (stream url: %s)", _state, state, _streamUrl));
			_state = state;
			
			if (_listener != null) {
				_listener.onAudioPlayerStateChange(this, state);
			}
		}
	}
	
	/**
	 * Handle MediaPlayer callbacks and safely notify the listener by executing the callback in the main thread.
	 */
	private class MediaPlayerCallbacks implements MediaPlayer.OnCompletionListener,
												  MediaPlayer.OnErrorListener,
												  MediaPlayer.OnInfoListener,
												  MediaPlayer.OnPreparedListener,
												  MediaPlayer.OnSeekCompleteListener {
		
		/**
		 * Bound to the main looper, so state changes coming from MediaPlayer run on the main
		 * thread wherever MediaPlayer delivers them.
		 */
		private final Handler _mainHandler = new Handler(Looper.getMainLooper());
		
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					_logger.info(String.format("Playback error: %d, extra: %d (stream url: %s)", what, extra, _streamUrl));
					_setState(State.ERROR);
				}
			});
			
			// Returning true tells MediaPlayer the error was handled, so it does not also call
			// onCompletion.
			return true; // Error has been handled
		}
	
		@Override
		public void onCompletion(MediaPlayer mp) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// End of stream moves to STOPPED, which lets play() start it again.
					_setState(State.STOPPED);
				}
			});
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					_setState(State.READY_TO_PLAY);
				}
			});
		}

		@Override
		public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only buffering start and end change the state; other info codes are ignored.
					switch (what) {
						case MediaPlayer.MEDIA_INFO_BUFFERING_START:
							_setState(State.BUFFERING);
							break;
		
						case MediaPlayer.MEDIA_INFO_BUFFERING_END:
							_setState(State.PLAYING);
							break;
					}
				}
			});
			
			// Returning false reports the info as not handled.
			return false;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// A completed seek is always treated as resumed playback, whatever the state
					// before.
					_setState(State.PLAYING);
				}
			});
		}
		
	}
	
	/**
	 * Create a new MediaPlayer instance.
	 * 
	 * NB: The created MediaPlayer instance should be released by calling {@link #release()}.
	 */
	protected MediaPlayer _createMediaPlayer() {
		// Called from the constructor, so an override runs before subclass fields are initialised.
		return new MediaPlayer();
	}
	
	/**
	 * Protected factory for subclasses; returns null when no Visualizer can be created.
	 */
	protected WaveformSource _createWaveformSource(int audioSessionId) {
		// The Equalizer is skipped on devices where it's known to be buggy
		Equalizer equalizer = null;
		if (!DetectionUtil.isEqualizerBuggy()) {
			try {
				// Priority 0 on the player's session attaches the equalizer to this player's
				// output.
				equalizer = new Equalizer(0, audioSessionId);
			} catch (Throwable e) {
				_logger.warn("Unable to instance Equalizer: " + e.getMessage(), e);
			}
		}
		
		Visualizer visualizer = null;
		try {
			visualizer = new Visualizer(audioSessionId);
		} catch (Throwable e) {
			_logger.warn("Unable to instance Visualizer: " + e.getMessage(), e);
		}
		
		WaveformSource source = null;
		// The equalizer is kept only alongside a Visualizer, because MediaPlayerWaveformSource
		// enables and releases both.
		if (visualizer != null) {
			source = new MediaPlayerWaveformSource(visualizer, equalizer);
		} else if (equalizer != null) {
			// No source will release it
			equalizer.release();
		}
		
		return source;
	}

}
