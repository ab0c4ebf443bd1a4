/*
 * Hosts the player screen: a blurred background image of the current episode, the info and
 * controls child fragments, and a chat panel shown over them. onCreateView builds or reuses the
 * three child fragments by tag, onActivityCreated restores whether chat was open, and onStart plus
 * PlayerLoadingChangeEvent keep the background in step with the PlayerManager's episode. The flag
 * _chatVisible drives back handling, saved state, the analytics view name and the chat fragment's
 * visible hint; after onCreateView resets it, only openChat and closeChat change it.
 */
package com.telmezo.custom.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.chat.ChatFragment;
import com.telmezo.custom.images.DisplayImageOptionsHelper;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.anim.AnimationUtil;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Image;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.image.BoxBlur;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

public class PlayerFragment extends BaseFragment {
	private PlayerManager _playerManager;
	private PlayerInfoFragment _infoFragment;
	private PlayerControlsFragment _controlsFragment;
	private View _backgroundMaskView;
	private ImageView _backgroundImageView;
	/**
	 * URL last handed to the image loader, or null; _updateImage compares against it to skip
	 * reloading the same image.
	 */
	private String _bgImageLoaded;
	private DisplayImageOptions _bgImageOptions;
	private View _playerChatContainer;
	private View _playerViewContainer;
	private ChatFragment _chatMessagesFragment;
	private boolean _chatVisible;

	
	/**
	 * Fetches the PlayerManager, builds the background image options and subscribes to the bus.
	 * The options blur every loaded bitmap, skip the memory cache, and show the player_background
	 * drawable while loading, on failure and for an empty URL.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Get the Player Manager
		_playerManager = Managers.getManager(PlayerManager.class);
		
		// Create background image options, with blur post processing
		_bgImageOptions = DisplayImageOptionsHelper
			.getHeavyPresentationBuilder()
			.cacheInMemory(false)
			.postProcessor(new BlurPostProcessor())
			.showImageForEmptyUri(R.drawable.player_background)
			.showImageOnFail(R.drawable.player_background)
			.showStubImage(R.drawable.player_background)
			.build();
		
		// Subscribe to some events
		EventBus.getDefault().register(this);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view
		View view = inflater.inflate(R.layout.player, container, false);
		
		// Each new view starts with chat closed; onActivityCreated then reopens it if the saved
		// state says so.
		_chatVisible = false;
		
		// Current player background image
		_backgroundImageView = (ImageView)view.findViewById(R.id.player_background);
		_backgroundMaskView = view.findViewById(R.id.player_background_mask);
		
		_playerViewContainer = view.findViewById(R.id.player_view_container);
		_playerChatContainer = view.findViewById(R.id.player_chat_container);
		
		// Init the fragments
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		
		// After recreation the child fragment manager already holds the restored children under
		// these tags, so only missing ones are created, all in one transaction; replacing
		// unconditionally would swap the restored instances for fresh ones.
		_infoFragment = (PlayerInfoFragment)getChildFragmentManager().findFragmentByTag("info");
		if (_infoFragment == null) {
			_infoFragment = new PlayerInfoFragment();
			t.replace(R.id.player_view_info, _infoFragment, "info");
		}
		
		_controlsFragment = (PlayerControlsFragment)getChildFragmentManager().findFragmentByTag("controls");
		if (_controlsFragment == null) {
			_controlsFragment = new PlayerControlsFragment();
			t.replace(R.id.player_view_controls, _controlsFragment, "controls");
		}
		
		_chatMessagesFragment = (ChatFragment)getChildFragmentManager().findFragmentByTag("chat");
		if (_chatMessagesFragment == null) {
			_chatMessagesFragment = new ChatFragment();
			t.replace(R.id.player_chat_messages, _chatMessagesFragment, "chat");
		}
		
		t.commit();
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The saved flag reopens chat without animation; _chatVisible was just reset in
		// onCreateView, so openChat's guard lets the call through.
		if (savedInstanceState != null && savedInstanceState.getBoolean("PlayerFragment:chatVisible")) {
			openChat(false);
		} else {
			closeChat(false);
		}
	}
	
	
	@Override
	public void onStart() {
		// Call base method
		super.onStart();
		
		// Load the current player image
		_updateImage(_playerManager.getCurrentEpisode());
	}
	
	
	/**
	 * Forgetting the loaded URL makes onStart load the image again into the new ImageView, which
	 * starts empty even when the episode is unchanged.
	 */
	@Override
	public void onDestroyView() {
		// Cleanup
		_bgImageLoaded = null;
		
		// Call base method
		super.onDestroyView();
	}
	
	
	@Override
	public void onDetach() {
		// Unsubscribe from subscribed events
		EventBus.getDefault().unregister(this);

		// Cleanup
		_playerManager = null;
		
		super.onDetach();
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Call base method
		super.setUserVisibleHint(isVisibleToUser);
		
		// Update the visibility of the chat fragment, but only if it's visible
		if (_chatMessagesFragment != null) {
			// The chat fragment counts as visible only when this fragment is visible and the chat
			// panel is shown; the null check covers calls that arrive before onCreateView has
			// created it.
			_chatMessagesFragment.setUserVisibleHint(isVisibleToUser && _playerChatContainer.getVisibility() == View.VISIBLE);
		}
	}
	
	
	public String getAnalyticsViewName() {
		// The name follows the chat flag, so it changes whenever openChat or closeChat flips it.
		return _chatVisible ? "/chat" : "/player";
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back under the same key in onActivityCreated.
		outState.putBoolean("PlayerFragment:chatVisible", _chatVisible);
	}
	
	
	@Override
	public boolean onBackPressed() {		
		// Back closes an open chat with animation and reports the press as consumed; with chat
		// closed it returns false so the caller handles it.
		if (_chatVisible) {
			closeChat(true);
			return true;
		}
		
		return false;
	}
	
	
	public void openChat(boolean animated) {
		// Guarded by the flag, so repeated calls do nothing; the flag is set before the tracking
		// update, so any read of getAnalyticsViewName during it already sees /chat.
		if (!_chatVisible) {
			_chatVisible = true;
			
			_chatMessagesFragment.setUserVisibleHint(true);
			
			if (animated) {
				// Animated opening plays the slide-in on the chat container; otherwise it is shown
				// at once, as when restoring state.
				AnimationUtil.executeEnterAnimation(getActivity(), _playerChatContainer, R.anim.slide_in_bottom);
			} else {
				_playerChatContainer.setVisibility(View.VISIBLE);
			}
			
			// Update the analytics tracker
			updateAnalyticsTracking();
		}
	}
	
	
	public void closeChat(boolean animated) {
		// Mirror of openChat: guarded by the flag, hides the chat fragment's hint, then slides out
		// or hides the panel directly.
		if (_chatVisible) {
			_chatVisible = false;
			
			_chatMessagesFragment.setUserVisibleHint(false);
			
			if (animated) {
				AnimationUtil.executeExitAnimation(getActivity(), _playerChatContainer, R.anim.slide_out_bottom);
			} else {
				_playerChatContainer.setVisibility(View.GONE);
			}
			
			// Update the analytics tracker
			updateAnalyticsTracking();
		}
	}
	
	
	public void onEventMainThread(PlayerLoadingChangeEvent e) {
		if (getView() != null) {
			// UNLOADED resets the background to the placeholder; LOADING and LOADED load the
			// incoming episode's image straight away.
			switch (e.getState()) {
				case UNLOADED:
					_updateImage(null);
				break;
				case LOADING:
				case LOADED:
					_updateImage(e.getEpisode());
				break;
			}
		}
	}
	
	
	private void _updateImage(Episode episode) {
		Image img = episode != null ? episode.getImageWithFallback() : null;
		String url = img != null ? img.getBestUrl() : null;
		
		// Reference check first, then equals, so null is handled on either side: null against null
		// skips, null against a URL reloads to the empty-URI placeholder, and equal strings skip.
		// Example: onStart after a LOADED event for the same episode finds the URL already set and
		// does nothing.
		if (url != _bgImageLoaded && (url == null || !url.equals(_bgImageLoaded))) {
			_bgImageLoaded = url;
			
			ImageLoader.getInstance().displayImage(url, _backgroundImageView, _bgImageOptions, new SimpleImageLoadingListener() {
				// The mask is hidden while the stub shows and on failure, and shown only over a
				// loaded image; each callback checks getView() because loading can finish after
				// the view is destroyed.
				@Override public void onLoadingStarted(String imageUri, View view) {
					if (getView() != null) {
						_backgroundMaskView.setVisibility(View.INVISIBLE);
					}
				}
				@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (getView() != null) {
						_backgroundMaskView.setVisibility(View.VISIBLE);
					}
				}
				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (getView() != null) {
						_backgroundMaskView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}
	
	
	private static class BlurPostProcessor implements BitmapProcessor {
		public Bitmap process(Bitmap bitmap) {
			// The blur runs in the image loader's post-processing step on the decoded bitmap
			// before display; the class is static, so it holds no fragment reference.
			final int blurRadius = 17;
			
			return BoxBlur.blurBitmap(bitmap, blurRadius);
		}
	}
}
