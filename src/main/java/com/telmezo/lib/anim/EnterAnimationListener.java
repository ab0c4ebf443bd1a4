/*
 * Wraps an optional AnimationListener so that the view becomes VISIBLE as soon as an enter
 * animation starts, which lets a hidden view appear while it animates in. Each callback is
 * forwarded to the wrapped listener when one is given.
 */
package com.telmezo.lib.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class EnterAnimationListener implements AnimationListener {
	
	private final View _view;
	private final AnimationListener _listener;
	
	public EnterAnimationListener(View view, AnimationListener listener) {
		_view = view;
		_listener = listener;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		_view.setVisibility(View.VISIBLE);
		
		if(_listener != null)
			_listener.onAnimationStart(animation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		if(_listener != null)
			_listener.onAnimationRepeat(animation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if(_listener != null)
			_listener.onAnimationEnd(animation);
	}

}
