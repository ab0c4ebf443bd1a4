/*
 * Image button for a like control: each constructor sets the same drawable, and setHeartFull only
 * toggles the selected state for that drawable to reflect.
 */
package com.telmezo.custom.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.custom.prod.app_30397.R;

public class PlayerLikeButton extends ImageButton {
    public PlayerLikeButton(Context context) {
        super(context);
        _initButton();
    }

    public PlayerLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initButton();
    }

    public PlayerLikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initButton();
    }

    public void setHeartFull(boolean heartFull) {
        // No separate flag is kept; the view's selected state is the only record of the heart.
        setSelected(heartFull);
    }

    private void _initButton() {
        setImageResource(R.drawable.player_like_button_background);
    }
}
