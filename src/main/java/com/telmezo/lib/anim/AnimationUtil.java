package com.telmezo.lib.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public class AnimationUtil {
	
	public static void executeEnterAnimation(Context context, View view, int animId) {
		executeEnterAnimation(context, view, animId, null);
	}
	
	public static void executeEnterAnimation(Context context, View view, int animId, AnimationListener listener) {
		// A view that is already visible only has its running animation cancelled. It gets no
		// enter animation, unless an animation is still running on it, such as an exit one whose
		// end would hide it.
		if(view.getVisibility() == View.VISIBLE && (view.getAnimation() == null || view.getAnimation().hasEnded())) {
			view.clearAnimation();
		} else {
			AnimationUtil._executeAnimation(context, view, animId, new EnterAnimationListener(view, listener));
		}
	}
	
	public static void executeExitAnimation(Context context, View view, int animId) {
		executeExitAnimation(context, view, animId, null);
	}
	
	public static void executeExitAnimation(Context context, View view, int animId, AnimationListener listener) {
		// A view that is already hidden only has its running animation cancelled. It gets no exit
		// animation.
		if(view.getVisibility() != View.VISIBLE) {
			view.clearAnimation();
		} else {
			AnimationUtil._executeAnimation(context, view, animId, new ExitAnimationListener(view, listener));
		}
	}
	
	private static void _executeAnimation(Context context, View view, int animId, AnimationListener listener) {
		if(view != null) {
			Animation animation = AnimationUtils.loadAnimation(context, animId);
			animation.setAnimationListener(listener);
			
			// Cancels any running animation so the new one replaces it.
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

}
