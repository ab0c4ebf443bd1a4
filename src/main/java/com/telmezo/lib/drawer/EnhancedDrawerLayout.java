package com.telmezo.lib.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that lets its parent intercept multi-pointer gestures even after a child asked to
 * block interception.
 */
public class EnhancedDrawerLayout extends DrawerLayout {
    private boolean _isDisallowIntercept = false;
    
    public EnhancedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Keeps the last requested flag, since the superclass offers no getter for it.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Cache the flag
        _isDisallowIntercept = disallowIntercept;
        
        // Forward the flag to the parent
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        
        // A new gesture starts with interception allowed again (the superclass resets its flag
        // on down without calling requestDisallowInterceptTouchEvent), so the cached flag follows.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _isDisallowIntercept = false;
        }
        
        // We need to reset the intercept disallow flag when it's a multiple pointer event.
        // This happens because if we swipe left/right using two fingers the main viewpager
        // (which wrap this drawer) can't intercept the event because the drawers doesn't
        // forward the touch events to the parent.
        if(event.getPointerCount() > 1 && _isDisallowIntercept) {
            // Cleared only for this one dispatch, then restored. Single-pointer events afterwards
            // still honour the child's request. These calls go through the override, so the cached
            // flag follows them.
            requestDisallowInterceptTouchEvent(false);
            result = super.dispatchTouchEvent(event);
            requestDisallowInterceptTouchEvent(true);
        }
        else {
            result = super.dispatchTouchEvent(event);
        }
        
        return result;
    }
}
