/*
 * Plays one episode at a time through a StreamingPlayer that is created only when playback starts,
 * and reports progress on the EventBus as PlayerLoadingChangeEvent and PlayerPlaybackChangeEvent
 * posts. load() stores the episode and moves the loading state to LOADED, fetching full data
 * through the API first when fields are missing. play() builds the player, whose state changes
 * come back through the inner handler into _onPlayerStateChange. _lastOffset is shared by play,
 * pause and the player callbacks to remember where to resume. _reset() tears everything down and
 * runs before another episode is loaded.
 */
package com.telmezo.lib.audio.player;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.audio.console.ConsoleMixerState;
import com.telmezo.lib.events.ConsoleMixerStateEvent;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.waveform.WaveformDynamicProvider;
import com.telmezo.lib.waveform.WaveformProvider;

import de.greenrobot.event.EventBus;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerManager {

	public static enum LoadingState {
		UNLOADED,
		LOADING,
		LOADED
	}

	private final EventBus _bus;
	private final StreamingPlayerHandler _playerHandler;
	private final Logger _logger;
	private final WaveformDynamicProvider _waveformProvider;
	private final Handler _mainHandler;
	private final ApiManager _api;
	private final String _referrer;

	/**
	 * Changed only through _setLoadingState, so every change is also posted on the bus.
	 */
	private LoadingState _currLoadingState;
	/**
	 * Holds pending episode fetches so that _reset() can abort them before another episode is
	 * loaded.
	 */
	private AsyncFutureGroup _currApiRequests;

	private Episode _currEpisode;
	private StreamingPlayer _currPlayer;

	/**
	 * Resume position. play(offset) sets it, the player's position is copied in whenever the
	 * player reports STOPPED, and _reset() sets it back to 0.
	 */
	private int _lastOffset;

	public PlayerManager(EventBus bus, ApiManager api, Timer timer, String referrer) {
		_bus = bus;
		_api = api;
		_referrer = referrer;
		_logger = LoggerFactory.getLogger(PlayerManager.class);
		_currApiRequests = new AsyncFutureGroup();
		_playerHandler = new StreamingPlayerHandler();
		_waveformProvider = _createWaveformProvider(timer);
		_mainHandler = new Handler(Looper.getMainLooper());

		// Registering lets the onEventMainThread methods receive like changes and console mixer
		// changes. _reset() then posts an initial UNLOADED loading event.
		_bus.register(this);
		_reset();
	}

	public WaveformProvider getWaveformProvider() {
		return _waveformProvider;
	}

	public void loadAndPlay(Episode episode) {
		load(episode);
		play();
	}

	public void load(Episode episode) {
		// If an episode is already loaded, do nothing
		if (_currEpisode != null && _currEpisode.getEpisodeId() == episode.getEpisodeId()) {
			return;
		}

		// Reset the player
		_reset();

		// Load the episode
		_loadEpisode(episode);
	}

	public void unload() {
		_reset();
	}

	public void play() {
		// Acts only when nothing is playing or buffering, so calling play() repeatedly does not
		// restart the stream.
		if (_currEpisode != null && getPlaybackState() == PlaybackState.STOPPED) {
			// Resume or start playing
			if (getCurrentLength() <= 0 || _lastOffset >= getCurrentLength() - 1000) {
				// Restarts from the beginning when the length is unknown or the saved offset is
				// within 1000 of the end. For example, with length 60000 and _lastOffset 59500,
				// 59500 >= 59000, so playback starts at 0.
				_lastOffset = 0;
			}

			play(_lastOffset);
		}
	}

	public void play(int offset) {
		if (_currEpisode == null) {
			return;
		}

		if (_currPlayer == null) {
			// The live flag is also passed as waveformEnabled, so only live episodes produce
			// waveform data, and only for them is the provider started on the player.
			_currPlayer = _createStreamingPlayer(_currEpisode.getEpisodeId(), _api, _currEpisode.isLive(), _referrer);
			_currPlayer.setListener(_playerHandler);

			if (_currEpisode.isLive()) {
				_waveformProvider.start(_currPlayer);
			}
		} else {
			// An error stopped the live waveform; it follows the player again.
			if (_currEpisode.isLive() && _currPlayer.getState() == StreamingPlayer.State.ERROR) {
				_waveformProvider.start(_currPlayer);
			}
			// If the player was running, stopping it fires a STOPPED callback that copies its old
			// position into _lastOffset. The assignment below must come after this so that the
			// requested offset wins.
			_currPlayer.stop();
		}

		_lastOffset = offset;
		_currPlayer.play(offset);
		_logger.info(String.format("Play episode %d with offset %d", _currEpisode.getEpisodeId(), offset));
	}

	public void pause() {
		if (_currEpisode == null || _currPlayer == null) {
			return;
		}

		// If the player was not already stopped, its STOPPED callback stores the position in
		// _lastOffset, which play() later resumes from.
		_currPlayer.stop();
		_logger.info(String.format("Stop episode %d", _currEpisode.getEpisodeId()));
	}

	public LoadingState getLoadingState() {
		return _currLoadingState;
	}

	public PlaybackState getPlaybackState() {
		PlaybackState state;

		// A missing player and a player in ERROR both read as STOPPED, which is what lets play()
		// start again after an error.
		if (_currPlayer == null) {
			state = PlaybackState.STOPPED;
		} else {
			switch (_currPlayer.getState()) {
				case BUFFERING:
					state = PlaybackState.BUFFERING;
					break;
				case PLAYING:
					state = PlaybackState.PLAYING;
					break;
				case STOPPED:
				case ERROR:
				default:
					state = PlaybackState.STOPPED;
					break;
			}
		}

		return state;
	}

	public Episode getCurrentEpisode() {
		return _currEpisode;
	}

	public int getCurrentLength() {
		return _currEpisode != null ? _currEpisode.getLength() : 0;
	}

	public long getCurrentPosition() {
		// While the player is stopped or in error, its own position is not used and the saved
		// resume offset is returned instead.
		return _currPlayer != null && _currPlayer.getState() != StreamingPlayer.State.STOPPED && _currPlayer.getState() != StreamingPlayer.State.ERROR ? _currPlayer.getCurrentPosition() : _lastOffset;
	}

	/**
	 * Keeps the cached episode's like flag in step when a like change is posted for the same
	 * episode id.
	 */
	public void onEventMainThread(EpisodeLikeChangeEvent event) {
		if (_currEpisode != null && _currEpisode.getEpisodeId() == event.getEpisodeId()) {
			_currEpisode.setLike(event.getLike());
		}
	}

	public void onEventMainThread(ConsoleMixerStateEvent event) {
		// Any current episode is dropped once the console mixer reports STARTING.
		if (event.getState() == ConsoleMixerState.STARTING) {
			unload();
		}
	}

	/**
	 * Protected, so a subclass can return a different player or waveform provider.
	 */
	protected StreamingPlayer _createStreamingPlayer(int episodeId, ApiManager apiManager, boolean waveformEnabled, String referrer) {
		return new StreamingPlayer(episodeId, apiManager, waveformEnabled, referrer);
	}

	protected WaveformDynamicProvider _createWaveformProvider(Timer timer) {
		return new WaveformDynamicProvider(timer);
	}

	private void _reset() {
		if (_currPlayer != null) {
			// Captured before teardown because the listener is removed before stop(), so the
			// player's own STOPPED callback never reaches this class. The event is posted here
			// instead, and only when playback had been BUFFERING or PLAYING.
			PlaybackState oldState = getPlaybackState();

			_waveformProvider.stop();
			_currPlayer.setListener(null);
			_currPlayer.stop();
			_currPlayer = null;

			// Dispatch the state change event, if required
			PlaybackState newState = getPlaybackState();
			if (oldState != newState) {
				_bus.post(new PlayerPlaybackChangeEvent(this, getPlaybackState()));
			}
		}

		// Cancels any episode fetch that _loadEpisode started for the episode being dropped.
		_currApiRequests.abort();
		_currEpisode = null;
		_lastOffset = 0;
		_setLoadingState(LoadingState.UNLOADED);
	}

	private void _loadEpisode(Episode episode) {
		// Save it
		_currEpisode = episode;
		// The LOADING event carries the episode as given, so listeners can show its partial data
		// before any fetch completes.
		_setLoadingState(LoadingState.LOADING);

		// If we have enough episode data we can jump to the loaded state
		if (_hasEpisodeEnoughData(_currEpisode)) {
			// With complete data the API call is skipped, and LOADED is posted right after LOADING
			// within this call.
			_onLoadSuccess(_currEpisode);
		}

		// Otherwise fetch full episode data from the API
		else {
			// The future joins _currApiRequests so that _reset() can cancel it, and the callback
			// is wrapped to run on the main thread.
			_api
				.getEpisode(episode.getEpisodeId())
				.notify(_currApiRequests)
				.notify(new ApiCallbackMainThread<Episode>(new ApiCallbackBase<Episode>() {
					@Override
					public void onSuccess(Episode episode) {
						_onLoadSuccess(episode);
					}

					@Override
					public void onFailure(ApiError error) {
						_onLoadFailure(error);
					}
				}));
		}
	}

	private void _onLoadSuccess(Episode episode) {
		// The episode loaded has a much higher priority then the temp one
		// injected by the user
		_currEpisode = episode;
		_setLoadingState(LoadingState.LOADED);
	}

	/**
	 * The episode passed to load() stays current and the state still moves to LOADED, so listeners
	 * see the same end state as on success.
	 */
	private void _onLoadFailure(ApiError error) {
		// TODO Handle error
		_setLoadingState(LoadingState.LOADED);
	}

	private boolean _hasEpisodeEnoughData(Episode episode) {
		// All of these fields must be present to skip the fetch. Any single missing value, such as
		// an unknown length, sends the load through the API.
		return episode != null &&
			episode.getTitle() != null &&
			episode.getType() != null &&
			episode.getAuthor() != null &&
			episode.existLength() &&
			episode.existLike() &&
			episode.getSiteUrl() != null &&
			episode.existDownloadEnabled();
	}

	private void _setLoadingState(LoadingState state) {
		_currLoadingState = state;
		// Every event carries the current episode, which is null after _reset().
		_bus.post(new PlayerLoadingChangeEvent(this, state, _currEpisode));
	}

	private void _onPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state) {
		// Callbacks from a replaced player are dropped; _reset() also detaches the listener.
		if (player != _currPlayer) {
			return;
		}

		switch (state) {
			case BUFFERING:
				_bus.post(new PlayerPlaybackChangeEvent(this, getPlaybackState()));
				break;
			case PLAYING:
				_bus.post(new PlayerPlaybackChangeEvent(this, getPlaybackState()));
				break;
			case STOPPED:
				// The player's position counts from the episode's start, so a later play() resumes
				// from there.
				_lastOffset = _currPlayer.getCurrentPosition();
				_bus.post(new PlayerPlaybackChangeEvent(this, getPlaybackState()));
				break;
			case ERROR:
				// Stops the live waveform. play() restarts it when it finds the player in ERROR.
				_waveformProvider.stop();
				_bus.post(new PlayerPlaybackChangeEvent(this, getPlaybackState()));
				break;
		}
	}

	/**
	 * Routes StreamingPlayer callbacks into the manager's private state handler.
	 */
	private class StreamingPlayerHandler implements StreamingPlayerListener {

		@Override
		public void onStreamingPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state) {
			_onPlayerStateChange(player, state);
		}
	}

}
