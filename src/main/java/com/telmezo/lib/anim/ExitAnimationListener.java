/*
 * Wraps an optional AnimationListener so that the view is set INVISIBLE when an exit animation
 * ends, so it keeps its layout space. Each callback is forwarded to the wrapped listener when one
 * is given; on end the view is hidden first.
 */
package com.telmezo.lib.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class ExitAnimationListener implements AnimationListener {
	
	private final View _view;
	private final AnimationListener _listener;
	
	public ExitAnimationListener(View view, AnimationListener listener) {
		_view = view;
		_listener = listener;
	}

	@Override
	public void onAnimationStart(Animation animation) {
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
		_view.setVisibility(View.INVISIBLE);
		
		if(_listener != null)
			_listener.onAnimationEnd(animation);
	}

}
