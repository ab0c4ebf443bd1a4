package com.telmezo.lib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.lib.R;

/**
 * Custom ImageButton with a badge dot at top right.
 * 
 */
public class BadgeImageButton extends ImageButton {
	
	/**
	 * Badge style
	 */
	private Paint _badgePaint;
	private float _marginPx;
	private float _radiusPx;
	private boolean _badgeVisible;
	
	/**
	 * Constructors
	 */
	public BadgeImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this._init();
	}

	public BadgeImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._init();
	}
	
	/**
	 * Set badge color
	 */
	public void setBadgeColor(int color) {
		this._badgePaint = new Paint();
		this._badgePaint.setColor(color);
		this._badgePaint.setAntiAlias(true);
		this.invalidate();
	}
	
	/**
	 * Set badge margin (in dp)
	 */
	public void setBadgeMargin(float dp) {
		// 3 dp at density 2 gives 6 px.
		this._marginPx = (dp * getResources().getDisplayMetrics().density);
		this.invalidate();
	}
	
	/**
	 * Set badge radius (in dp)
	 */
	public void setBadgeRadius(float dp) {
		this._radiusPx = (dp * getResources().getDisplayMetrics().density);
		this.invalidate();
	}
	
	/**
	 * Set badge "is visible" status. It hides/shows the badge
	 */
	public void setBadgeVisible(boolean value) {
		this._badgeVisible = value;
		this.invalidate();
	}
	
	/**
	 * Override draw so you can add your own badge if applicable
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(this._badgeVisible == false)
			return;
		
		// The centre is inset by radius plus margin from the top and right edges. At width 100 px
		// with radius 10 and margin 6, the centre is (84, 16).
		canvas.drawCircle(getWidth() - _radiusPx - _marginPx, _radiusPx + _marginPx, _radiusPx, _badgePaint);
	}
	
	/**
	 * Init default settings
	 */
	private void _init() {
		// Defaults are a hidden badge, 5 dp radius and 3 dp margin; each setter also invalidates.
		this.setBadgeColor(getResources().getColor(R.color.badge_color));
		this.setBadgeMargin(3f);
		this.setBadgeRadius(5f);
		this.setBadgeVisible(false);
	}
}
