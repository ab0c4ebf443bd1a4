/*
 * Shows one episode as a list row: its title, play and like counts, either a live marker or a
 * publish date and duration, and a play/pause button. Child views are looked up when the row
 * attaches to a window, which also registers it on the default EventBus; detaching unregisters it.
 * Until the row is attached, _updateView does nothing, so setEpisode may come before or after
 * attachment. Playback change events re-render the row.
 */
package com.telmezo.custom.show;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.EpisodeStatistics;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

public class TrackItemView extends RelativeLayout {
	
	private Episode _episode;
	private PlayerManager _playerManager;
	/**
	 * True from attach until detach; view updates check it because the child views are only found
	 * in onAttachedToWindow.
	 */
	private boolean _attached;
	
	private TextView _titleText;
	private TextView _liveText;
	private TextView _dateText;
	private TextView _durationText;
	private TextView _playsText;
	private TextView _likesText;
	private TrackPlayPauseButton _playButton;

	
	public TrackItemView(Context context)
	{
		super(context);
		
		_attached = false;
	}
	
	public TrackItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		_attached = false;
	}
	
	public TrackItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		_attached = false;

	}
	
	public void setEpisode(Episode episode) {
		_episode = episode;
		_updateView(episode);
	}
	
	/**
	 * Called whenever the playback state changes.
	 * @param event
	 */
	public void onEventMainThread(PlayerPlaybackChangeEvent event) {
		// Events can arrive before an episode is set; the row is then rendered later by
		// setEpisode.
		if(_attached && _episode != null) {
			_updateView(_episode);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Detaching resets the flag, so a re-attached row finds its views and registers again,
		// matching the unregister in onDetachedFromWindow.
		if(!_attached) {
			_playerManager = Managers.getManager(PlayerManager.class);

			_titleText = (TextView) findViewById(R.id.track_title);
			_liveText = (TextView) findViewById(R.id.track_live);
			_dateText = (TextView) findViewById(R.id.track_date);
			_durationText = (TextView) findViewById(R.id.track_duration);
			_playsText = (TextView) findViewById(R.id.track_plays);
			_likesText = (TextView) findViewById(R.id.track_likes);
			_playButton = (TrackPlayPauseButton) findViewById(R.id.track_play_button);
			
			_playButton.setOnClickListener(new PlayButtonListener());
			
			_attached = true;
			
			// Renders an episode that was set before attachment.
			_updateView(_episode);
			
			EventBus.getDefault().register(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow(){
		EventBus.getDefault().unregister(this);
		
		_attached = false;

		super.onDetachedFromWindow();
	}
	
	private void _updateView(Episode episode) {
		if(_attached && episode != null) {
			EpisodeStatistics stats = episode.getStatistics();
		
			_titleText.setText(episode.getTitle());
			
			/*
			 * Plays
			 */
			_playsText.setText(""+stats.getPlays());
			// As with plays, the count is concatenated into a String because setText(int) would
			// read a bare number as a string resource id.
			_likesText.setText(""+stats.getLikes());
			
			/*
			 * Live / Date and duration
			 */
			if(episode.isLive()) {
				// Live episodes show only the live marker; date and duration become GONE and take
				// no space.
				_liveText.setVisibility(View.VISIBLE);
				_dateText.setVisibility(View.GONE);
				_durationText.setVisibility(View.GONE);
			} else {
				_liveText.setVisibility(View.GONE);
				_dateText.setVisibility(View.VISIBLE);
				_durationText.setVisibility(View.VISIBLE);
				
				_dateText.setText(DateTimeFormatter.formatHumanDate(_dateText.getContext(), episode.getPublishedAt().getTime()));
				_durationText.setText(DateTimeFormatter.formatMinutesMillis(episode.getLength()));
			}
			
			/*
			 * Playback state
			 */
			Episode currEpisode = _playerManager.getCurrentEpisode();
			
			// Only the row for the player's current episode mirrors the player state; other rows
			// show STOPPED, so tapping them plays that episode.
			if(currEpisode != null && currEpisode.getEpisodeId() == episode.getEpisodeId())
				_playButton.setState(_playerManager.getPlaybackState());
			else
				_playButton.setState(PlaybackState.STOPPED);
		}
	}
	
	private class PlayButtonListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			if(_episode != null) {
				TrackPlayPauseButton button = (TrackPlayPauseButton) view;
				PlayerManager player = Managers.getManager(PlayerManager.class);
				
				// STOPPED loads and plays this episode; any other state, such as PLAYING or
				// BUFFERING, pauses the player.
				if (button.getState() == PlaybackState.STOPPED) {
					// Play this episode
					player.loadAndPlay(_episode);
				} else {
					// Pause playback
					player.pause();
				}
			}
		}

	};

}
