/*
 * Shows the current episode's artwork, title, age or live label, waveform and elapsed/remaining
 * time, and lets the user seek by dragging the waveform seek bar. Player changes arrive as
 * EventBus events, registered in onAttach and unregistered in onDetach. Loading events swap the
 * episode details, and playback events start or stop a refresh timer. While playing, two
 * TimerTasks on the shared timer post to the main looper: one refreshes the bar at an
 * episode-dependent rate, the other refreshes the times every second. A drag flag pauses those
 * refreshes, and releasing the drag seeks the player.
 */
package com.telmezo.custom.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Image;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.image.SquareImageView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.util.MathUtil;
import com.telmezo.lib.util.TimerManager;
import com.telmezo.lib.util.ViewUtil;
import com.telmezo.lib.waveform.WaveformRemoteProvider;
import com.telmezo.lib.widgets.WaveformSeekBar;
import com.telmezo.lib.widgets.WaveformView;

import de.greenrobot.event.EventBus;

import java.util.TimerTask;

/**
 * Fragment containing the player info panel.
 */
public class PlayerInfoFragment extends BaseFragment {
    /**
     * Position, length and current episode are always read fresh from _playerManager rather than
     * cached in this fragment.
     */
    private ApiManager _apiManager;
    private PlayerManager _playerManager;
    private TimerManager _timerManager;

    private SquareImageView _imageView;
    private TextView _titleText;
    private TextView _publishedText;
    private TextView _liveText;
    private TextView _leftTimeText;
    private TextView _rightTimeText;
    /**
     * The seek bar is used for recorded episodes with a remote waveform keyed by episode id;
     * _waveformView is used for live episodes with the player's own provider, and only one of the
     * two is visible at a time.
     */
    private WaveformSeekBar _waveformSeek;
    private WaveformView _waveformView;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, _updateProgressTime
     * and _updateProgressBar return without doing anything, so timer ticks don't overwrite the
     * thumb or labels the user is dragging.
     */
    private boolean _dragSeekbarInProgress;
    /**
     * Both tasks are non-null only while the timer runs; a cancelled TimerTask cannot be
     * rescheduled, so _startRefreshTimer always creates new instances.
     */
    private TimerTask _updateProgressBarTask;
    private TimerTask _updateProgressTimeTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _apiManager = Managers.getManager(ApiManager.class);
        _playerManager = Managers.getManager(PlayerManager.class);
        _timerManager = Managers.getManager(TimerManager.class);

        // Registration happens before onCreateView, so events can arrive while no view exists;
        // each handler checks getView() before touching views.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_info, container, false);

        _imageView = (SquareImageView) view.findViewById(R.id.player_info_image);
        _titleText = (TextView) view.findViewById(R.id.player_info_title);
        _publishedText = (TextView) view.findViewById(R.id.player_info_published_at);
        _liveText = (TextView) view.findViewById(R.id.player_info_live);
        _leftTimeText = (TextView) view.findViewById(R.id.player_info_leftTime);
        _rightTimeText = (TextView) view.findViewById(R.id.player_info_rightTime);
        _waveformView = (WaveformView) view.findViewById(R.id.player_info_waveformView);
        _waveformSeek = (WaveformSeekBar) view.findViewById(R.id.player_info_waveformSeek);
        // The change listener tracks drag state and seeks on release; the touch listener keeps the
        // parent from taking over the drag gesture.
        _waveformSeek.setOnSeekBarChangeListener(new SeekbarChangeListener());
        _waveformSeek.setOnTouchListener(new SeekbarTouchListener());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Update the view
        _updateProgressTime();
        // Runs after onCreateView has bound the view fields, which _updateEpisode dereferences
        // unconditionally.
        _updateEpisode(_playerManager.getCurrentEpisode());
    }

    @Override
    public void onStart() {
        super.onStart();
        _updateProgressTime();
        // Restarts periodic refresh only when the player is PLAYING, pairing with onStop, which
        // cancels both tasks while the fragment is not started.
        _updateRefreshTimer(_playerManager.getPlaybackState());
    }

    @Override
    public void onStop() {
        _stopRefreshTimer();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Paired with the registration in onAttach
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /** Listen for player changes and then update the view accordingly */
    public void onEventMainThread(PlayerLoadingChangeEvent event) {
        // Events that arrive without a view are dropped; onActivityCreated and onStart re-read
        // player state, so nothing is lost.
        if (getView() != null) {
            // UNLOADED clears the panel and resets time labels and bar from the player; LOADING
            // and LOADED only refresh episode details, leaving time and bar to playback events and
            // the timer. Other states are ignored.
            switch (event.getState()) {
                case UNLOADED:
                    _updateEpisode(null);
                    _updateProgressTime();
                    _updateProgressBar();
                    break;
                case LOADING:
                case LOADED:
                    _updateEpisode(event.getEpisode());
                    break;
            }
        }
    }

    /** Listen for player changes and then update the view accordingly */
    public void onEventMainThread(PlayerPlaybackChangeEvent event) {
        if (getView() != null) {
            // The timer is switched first, then bar and times are refreshed once immediately, so a
            // pause shows at once instead of waiting for a tick.
            _updateRefreshTimer(event.getState());
            _updateProgressBar();
            _updateProgressTime();
        }
    }

    /** Update text panel */
    private void _updateEpisode(Episode episode) {
        // INVISIBLE keeps the waveforms' layout space, while GONE removes the image and live label
        // from layout.
        if (episode == null) {
            // Clear values
            _titleText.setText("");
            _publishedText.setText("");
            _liveText.setVisibility(View.GONE);
            // With the provider cleared, the next recorded episode always gets a new remote
            // provider in the check below.
            _waveformSeek.setProvider(null);
            _waveformSeek.setVisibility(View.INVISIBLE);
            _waveformView.setProvider(null);
            _waveformView.setVisibility(View.INVISIBLE);
            _imageView.setVisibility(View.GONE);
        }
        else {
            // Update image
            String imageUrl = null;
            // Artwork is shown only when both the image and its best URL are non-null; otherwise
            // the view is hidden so the previous episode's artwork isn't left on screen.
            Image image = episode.getImageWithFallback();
            if (image != null) {
                imageUrl = image.getBestUrl();
            }

            if (imageUrl != null) {
                ImageLoader.getInstance().displayImage(imageUrl, _imageView);
                _imageView.setVisibility(View.VISIBLE);
            }
            else {
                _imageView.setVisibility(View.GONE);
            }

            // Update texts
            _titleText.setText(episode.getTitle());
            _publishedText.setText(_getEpisodeAgeText(episode));

            // Toggle published / live text
            _publishedText.setVisibility(episode.isLive() ? View.GONE : View.VISIBLE);
            _liveText.setVisibility(episode.isLive() ? View.VISIBLE : View.GONE);

            if (episode.isLive()) {
                _waveformSeek.setProvider(null);
                _waveformSeek.setVisibility(View.INVISIBLE);
                _waveformView.setProvider(_playerManager.getWaveformProvider());
                _waveformView.setVisibility(View.VISIBLE);
            }
            else {
                _waveformView.setProvider(null);
                _waveformView.setVisibility(View.INVISIBLE);

                // Update seekbar
                if (!(_waveformSeek.getProvider() instanceof WaveformRemoteProvider) ||
                    ((WaveformRemoteProvider)_waveformSeek.getProvider()).getEpisodeId() != episode.getEpisodeId()) {
                    _waveformSeek.setProvider(new WaveformRemoteProvider(_apiManager, episode.getEpisodeId()));
                }

                _waveformSeek.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Set left / right progress time */
    private void _setProgressTime(Episode episode, long progressTime) {
        // Recorded episodes show elapsed on the left and remaining on the right when a length
        // exists; e.g. length 120000 and progress 30000 format 30000 and 90000. Live episodes show
        // only the elapsed position, on the right.
        if (episode == null) {
            _leftTimeText.setText("");
            _rightTimeText.setText("");
        } else if (episode.isLive()) {
            _leftTimeText.setText("");
            _rightTimeText.setText(DateTimeFormatter.formatMinutesMillis(progressTime));
        } else {
            _leftTimeText.setText(DateTimeFormatter.formatMinutesMillis(progressTime));
            _rightTimeText.setText(episode.existLength() ? DateTimeFormatter.formatMinutesMillis(episode.getLength() - progressTime) : "");
        }
    }

    /** Refresh left / right progress time */
    private void _updateProgressTime() {
        // Skipped during a drag, because onProgressChanged writes the time for the dragged
        // position.
        if (!_dragSeekbarInProgress) {
            Episode episode = _playerManager.getCurrentEpisode();
            long position = _playerManager.getCurrentPosition();

            _setProgressTime(episode, position);
        }
    }

    /** Refresh progress bar */
    private void _updateProgressBar() {
        // Skips the hidden seek bar (live episode or empty panel); a zero length sets progress 0
        // instead of dividing by zero.
        if (!_dragSeekbarInProgress && _waveformSeek.getVisibility() == View.VISIBLE) {
            if (_playerManager.getCurrentLength() == 0) {
                _waveformSeek.setProgress(0);
            } else {
                long position = _playerManager.getCurrentPosition();
                int length = _playerManager.getCurrentLength();
                // Scales position to the seek bar's max, rounds it and passes it to
                // MathUtil.between with bounds 0 and max; e.g. max 1000, position 30000 and length
                // 120000 give round(1000 * 30000 / 120000) = 250.
                int progress = (int) MathUtil.between(0L, _waveformSeek.getMax(), Math.round(((double) _waveformSeek.getMax() * position) / length));

                _waveformSeek.setProgress(progress);
            }
        }
    }

    /** Update the refresh timer, depending on the playback state */
    private void _updateRefreshTimer(PlaybackState state) {
        // Any other state, including BUFFERING and STOPPED, cancels both tasks, so progress
        // freezes until playback resumes.
        if (state == PlaybackState.PLAYING) {
            _startRefreshTimer();
        } else {
            _stopRefreshTimer();
        }
    }

    /** Start the refresh timer */
    private void _startRefreshTimer() {
        // Cancels existing tasks first, so repeated PLAYING events never leave two pairs
        // scheduled.
        _stopRefreshTimer();

        // Calculate the refresh time
        long refreshFrequency = _getRefreshFrequency(_playerManager.getCurrentEpisode());

        // Schedule the update progress bar / time task
        _updateProgressBarTask = new UpdateProgressBarTask();
        _updateProgressTimeTask = new UpdateProgressTimeTask();

        // The bar task uses the episode-dependent frequency as both first delay and period; the
        // time task runs every 1000 ms regardless.
        _timerManager.getSwissTimer().scheduleAtFixedRate(_updateProgressBarTask, refreshFrequency, refreshFrequency);
        _timerManager.getSwissTimer().scheduleAtFixedRate(_updateProgressTimeTask, 1000L, 1000L);
    }

    /** Stop the refresh timer */
    private void _stopRefreshTimer() {
        // Tasks that are already null are skipped, so both onStop and _startRefreshTimer can call
        // this in any state.
        if (_updateProgressBarTask != null) {
            _updateProgressBarTask.cancel();
            _updateProgressBarTask = null;
        }

        if (_updateProgressTimeTask != null) {
            _updateProgressTimeTask.cancel();
            _updateProgressTimeTask = null;
        }
    }

    /** Get progress bar refresh frequency in ms*/
    private int _getRefreshFrequency(Episode episode) {
        // Live episodes refresh every 1000 ms; recorded ones with a length use
        // ViewUtil.getProgressUpdateDelay for the seek bar and length, and the rest use 200 ms.
        return episode.isLive() ? 1000 : (episode.existLength() ? ViewUtil.getProgressUpdateDelay(_waveformSeek, episode.getLength()) : 200);
    }

    /**
     * Calculate the position in the audio track, relative to the position on the progress bar, and
     * force the player to start playing from that position.
     */
    private void _seekToPosition(int progress, int max) {
        // A zero length means nothing seekable is loaded, so the release is ignored. Otherwise,
        // e.g. progress 250 of max 1000 with length 120000 gives ratio 0.25 and play(30000),
        // computed in float and truncated to int.
        if (_playerManager.getCurrentLength() != 0) {
            float ratio = (float) progress / (float) max;
            float position = _playerManager.getCurrentLength() * ratio;

            _playerManager.play((int) position);
        }
    }

    /** Get episode age formatted string */
    private String _getEpisodeAgeText(Episode episode) {
        String text = "";

        // Without a publish date the empty string is returned, blanking the label instead of
        // keeping the previous episode's age.
        if (episode != null && episode.getPublishedAt() != null) {
            text = DateTimeFormatter.formatTimeAgo(getActivity(), episode.getPublishedAt().getTime());
        }

        return text;
    }

    /**
     * Timer task to refresh the progress bar.
     */
    private class UpdateProgressBarTask extends TimerTask {
        private final Handler _handler;
        private final Runnable _runnable;

        public UpdateProgressBarTask() {
            _handler = new Handler(Looper.getMainLooper());
            _runnable = new Runnable() {
                public void run() {
                    // A run posted just before cancellation can execute after the view is gone,
                    // hence the check.
                    if (getView() != null) {
                        _updateProgressBar();
                    }
                }
            };
        }

        @Override
        public void run() {
            // TimerTask.run executes on the timer's thread, so it only posts the view work to the
            // main looper.
            _handler.post(_runnable);
        }
    }

    /**
     * Timer task to refresh the progress time.
     */
    private class UpdateProgressTimeTask extends TimerTask {
        private final Handler _handler;
        private final Runnable _runnable;

        public UpdateProgressTimeTask() {
            _handler = new Handler(Looper.getMainLooper());
            _runnable = new Runnable() {
                public void run() {
                    if (getView() != null) {
                        _updateProgressTime();
                    }
                }
            };
        }

        @Override
        public void run() {
            // Same main-looper hand-off as the bar task, at the fixed 1000 ms period.
            _handler.post(_runnable);
        }
    }

    /**
     * Listen for seekbar interactions.
     */
    private class SeekbarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The flag is cleared before seeking so later refreshes show the new position.
            _dragSeekbarInProgress = false;
            _seekToPosition(seekBar.getProgress(), seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            _dragSeekbarInProgress = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the labels; setProgress calls from _updateProgressBar arrive
            // with fromUser false. E.g. length 120000, max 1000, progress 250 give ceil(120 * 250)
            // = 30000.
            if (fromUser && _playerManager.getCurrentLength() != 0) {
                // Update the seekbar time to match the progress
                long position = (long) Math.ceil((((double) _playerManager.getCurrentLength()) / seekBar.getMax()) * seekBar.getProgress());
                _setProgressTime(_playerManager.getCurrentEpisode(), position);
            }
        }
    }

    /**
     * Keep the parent view from intercepting touch events while the seekbar is being touched.
     */
    private class SeekbarTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Parent interception is disallowed from finger down to finger up, so a scrolling
            // parent cannot steal a horizontal drag.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Forwarding the event to the seek bar's own handling keeps its tracking and change
            // callbacks working even though this listener consumes the event.
            v.onTouchEvent(event);
            return true;
        }
    }
}
