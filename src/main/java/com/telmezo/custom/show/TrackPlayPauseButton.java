/*
 * Image button that shows a playback state: an animated loading image while buffering, a pause
 * icon tinted with the app's skin selection color while playing, and an untinted play icon
 * otherwise. It starts as STOPPED, and TrackItemView changes it through setState when it renders.
 */
package com.telmezo.custom.show;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.managers.Managers;

public class TrackPlayPauseButton extends ImageButton {
	
	private PlaybackState _state;

	public TrackPlayPauseButton(Context context) {
		super(context);
		
		_initButton();
	}

	public TrackPlayPauseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_initButton();
	}

	public TrackPlayPauseButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		_initButton();
	}
	
	public PlaybackState getState() { return _state; }
	
	public void setState(PlaybackState state) {
		// A repeated call with the same state changes nothing, so a running buffering animation is
		// not restarted.
		if(state != _state) {
			_state = state;
			
			// Stops the previous animation before its image is replaced.
			if(getDrawable() instanceof AnimationDrawable)
				((AnimationDrawable)getDrawable()).stop();
			
			switch(state) {
				case BUFFERING:
					setImageResource(R.drawable.loading_dark);
					setColorFilter(null);

					// The cast relies on loading_dark being an animation drawable.
					AnimationDrawable animation = (AnimationDrawable) getDrawable();
					animation.start();
					
					break;
				case PLAYING:
					setImageResource(R.drawable.track_icon_pause);
					
					int selectionColor = Managers.getManager(DataManager.class).getApp().getSkinSelectionColor();
					setColorFilter(selectionColor, PorterDuff.Mode.MULTIPLY);
					
					break;
				default:
					setImageResource(R.drawable.track_icon_play);
					setColorFilter(null);
					
					break;
			}
		}
	}
	
	private void _initButton() {
		setBackgroundResource(android.R.color.transparent);
		setState(PlaybackState.STOPPED);
	}

}
