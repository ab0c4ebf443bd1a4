/*
 * Image button that mirrors a playback state: a started animation while buffering, a pause icon
 * while playing and a play icon for every other state. Each constructor clears the background and
 * starts in STOPPED. Changing the state stops any running animation before the image is replaced.
 */
package com.telmezo.custom.player;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.audio.player.PlaybackState;

public class PlayerPlayPauseButton extends ImageButton {
    private PlaybackState _state;

    public PlayerPlayPauseButton(Context context) {
        super(context);
        _initButton();
    }

    public PlayerPlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initButton();
    }

    public PlayerPlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initButton();
    }

    public PlaybackState getState() {
        return _state;
    }

    public void setState(PlaybackState state) {
        // Repeating the current state does nothing, so the buffering animation is not restarted on
        // each identical call.
        if (state != _state) {
            _state = state;

            // Stop any running animation
            if (getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable)getDrawable()).stop();
            }

            switch (state) {
                case BUFFERING: {
                    setImageResource(R.drawable.loading_white);
                    // The loading drawable is cast to AnimationDrawable and started; the next
                    // state change stops it above.
                    AnimationDrawable anim = (AnimationDrawable) getDrawable();
                    anim.start();
                    break;
                }

                case PLAYING: {
                    setImageResource(R.drawable.player_icon_pause);
                    break;
                }

                default: {
                    setImageResource(R.drawable.player_icon_play);
                    break;
                }
            }
        }
    }

    private void _initButton() {
        setBackgroundResource(android.R.color.transparent);
        // _state starts null, so this first call always passes the equality check and sets the
        // play icon.
        setState(PlaybackState.STOPPED);
    }
}
