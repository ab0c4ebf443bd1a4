/*
 * Drives the player's control bar: play/pause, like, share, download and chat buttons that act on
 * whatever episode PlayerManager currently holds. Managers are fetched and the EventBus
 * subscription made in onAttach and undone in onDetach; buttons are wired in onCreateView, then
 * onActivityCreated and onStart sync them with the current episode and playback state. After that,
 * bus events keep them in step: playback changes drive the play button, loading changes show or
 * hide the episode buttons, and like and sign-out events update the heart. Liking goes through
 * ensureLogin, and its outcome is handled in onEnsureLoginResult.
 */
package com.telmezo.custom.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserActionsManager;

import de.greenrobot.event.EventBus;

public class PlayerControlsFragment extends BaseFragment {
	private PlayerManager _playerManager;
	private PlayerPlayPauseButton _playButton;
	private PlayerLikeButton _likeButton;
	private ImageButton _shareButton;
	private ImageButton _downloadButton;
	private ImageButton _chatButton;
	private ApiManager _apiManager;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Get the Player Manager
		_playerManager = Managers.getManager(PlayerManager.class);
		_apiManager = Managers.getManager(ApiManager.class);
		
		// Subscribe to some events
		EventBus.getDefault().register(this);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view
		View view = inflater.inflate(R.layout.player_controls, container, false);
		
		// Play button
		_playButton = (PlayerPlayPauseButton)view.findViewById(R.id.player_controls_playButton);
		_playButton.setOnClickListener(new PlayButtonListener());
		
		// Like button
		_likeButton = (PlayerLikeButton)view.findViewById(R.id.player_controls_likeButton);
		_likeButton.setOnClickListener(new LikeButtonListener());
		
		// Share button
		_shareButton = (ImageButton)view.findViewById(R.id.player_controls_shareButton);
		_shareButton.setOnClickListener(new ShareClickListener());
		
		// Download button
		_downloadButton = (ImageButton)view.findViewById(R.id.player_controls_downloadButton);
		_downloadButton.setOnClickListener(new DownloadClickListener());
		
		// Chat button
		_chatButton = (ImageButton)view.findViewById(R.id.player_controls_chatButton);
		_chatButton.setOnClickListener(new ChatClickListener());
		
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_updateEpisode(_playerManager.getCurrentEpisode());
	}
	
	
	@Override
	public void onStart() {
		// Set controls current state
		_updateControls(_playerManager.getPlaybackState());
		
		// Call base method
		super.onStart();
	}


	@Override
	public void onDetach() {
		// Unsubscribe from subscribed events
		EventBus.getDefault().unregister(this);
		
		// Call base method
		super.onDetach();
	}
	
	
	/**
	 * Bus handlers run on the main thread; each checks getView() because the subscription lasts
	 * from onAttach to onDetach, longer than the view, so events can arrive before onCreateView or
	 * after onDestroyView, when the button fields are unset or stale.
	 */
	public void onEventMainThread(PlayerPlaybackChangeEvent e) {
		if (getView() != null) {
			_updateControls(e.getState());
		}
	}
	
	
	public void onEventMainThread(PlayerLoadingChangeEvent e) {
		if (getView() != null) {
			// UNLOADED hides the episode buttons through _updateEpisode(null); LOADING and LOADED
			// already show them for the incoming episode, so they appear before loading finishes.
			// Any other state leaves the buttons as they are.
			switch (e.getState()) {
				case UNLOADED:
					_updateEpisode(null);
				break;
				case LOADING:
				case LOADED:
					_updateEpisode(e.getEpisode());
				break;
			}
		}
	}
	
	
	public void onEventMainThread(EpisodeLikeChangeEvent e) {
		if (getView() != null) {
			Episode currEpisode = _playerManager.getCurrentEpisode();
			
			// Like changes carry an episode id, so only an event for the episode now in the player
			// updates the heart; an event for another episode, or one arriving with no episode
			// loaded, is ignored.
			if (currEpisode != null && currEpisode.getEpisodeId() == e.getEpisodeId()) {
				_likeButton.setSelected(e.getLike());
			}
		}
	}
	
	
	public void onEventMainThread(UserSignInSuccessEvent e) {
		if (getView() != null) {
		}
	}
	
	
	public void onEventMainThread(UserSignOutEvent e) {
		if (getView() != null) {
			// After sign-out the heart is emptied, whatever the current episode's own like flag
			// says.
			_likeButton.setHeartFull(false);
		}
	}
	
	
	private void _updateControls(PlaybackState state) {
		_playButton.setState(state);
	}
	
	
	/**
	 * A null episode hides all four episode buttons; the play button is never touched here.
	 */
	private void _updateEpisode(Episode episode) {
		if (episode == null) {
			_likeButton.setVisibility(View.GONE);
			_downloadButton.setVisibility(View.GONE);
			_shareButton.setVisibility(View.GONE);
			_chatButton.setVisibility(View.GONE);
		} else {
			_likeButton.setHeartFull(episode.getLike());
			_likeButton.setVisibility(View.VISIBLE);
		
			_shareButton.setVisibility(View.VISIBLE);
			
			// Download shows only for a non-live episode with downloads enabled: a live episode
			// with downloads enabled, or a recorded one with them disabled, both get GONE.
			_downloadButton.setVisibility(episode.isLive() == false && episode.getDownloadEnabled() ? View.VISIBLE : View.GONE);
			
			// Chat is offered only when the episode has a user id.
			_chatButton.setVisibility(episode.existUserId() ? View.VISIBLE : View.GONE);
		}
	}
	
	
	@Override
	protected void onEnsureLoginResult(int requestId, Bundle requestPayload, boolean succeded, User user) {
		// A failed login rolls back the heart that LikeButtonListener filled or emptied before
		// asking for login.
		if (!succeded) {
			_likeButton.setHeartFull(false);
		} else {
			UserActionsManager userActionsManager = Managers.getManager(UserActionsManager.class);
			int episodeId = requestPayload.getInt("episode_id");
			
			// Request ids match those LikeButtonListener passes to ensureLogin: 1 likes, 2
			// unlikes. The episode id is read from the payload, not from the player, so the action
			// targets the episode that was current at click time even if another has since loaded.
			if (requestId == 1) {
				userActionsManager.likeEpisode(episodeId);
			} else if (requestId == 2) {
				userActionsManager.unlikeEpisode(episodeId);
			}
			
		}
	}
	
	
	class PlayButtonListener implements View.OnClickListener {
		public void onClick(final View view) {
			// Depending on the state, call the play or pause method
			if (((PlayerPlayPauseButton)view).getState() == PlaybackState.STOPPED) {
				_playerManager.play();
			} else {
				_playerManager.pause();
			}			
		}
	}
	
	
	class LikeButtonListener implements View.OnClickListener {
		public void onClick(final View view) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				Bundle requestPayload = new Bundle();
				requestPayload.putInt("episode_id", episode.getEpisodeId());
				
				// The heart flips at once, before login is confirmed, and the actual like or
				// unlike call is made only in onEnsureLoginResult on success.
				if (_likeButton.isSelected()) {
					_likeButton.setHeartFull(false);
					ensureLogin(2, requestPayload);
				} else {
					_likeButton.setHeartFull(true);
					ensureLogin(1, requestPayload);
				}
			}			
		}
	}
	
	
	private class ShareClickListener implements View.OnClickListener {
		public void onClick(final View view) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, episode.getSiteUrl());
				// The new-document flag lets the chosen share target open as its own document task
				// rather than inside this app's task.
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				
				getActivity().startActivity(Intent.createChooser(sendIntent, episode.getTitle()));
			}
		}
	}
	
	
	private class ChatClickListener implements View.OnClickListener {
		public void onClick(final View view) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				// Open the chat panel
				((PlayerFragment)getParentFragment()).openChat(true);
			}
		}
	}
	
	
	private class DownloadClickListener implements View.OnClickListener {
		public void onClick(final View view) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				// The download URL comes from the API route builder and is handed to whatever app
				// handles ACTION_VIEW for it.
				String uri = _apiManager.getRouteBuilder().buildEpisodeDownloadUrl(episode.getEpisodeId());
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(uri));
				startActivity(i);
			}
		}
	}
}
