package com.telmezo.lib.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.telmezo.lib.R;

/**
 * Special Statistics chart, widget which shows 3 colored items with specific values:
 * 
 * 		- listeners
 * 		- likes
 * 		- messages
 * 
 *
 */
public class StatisticsChartView extends View {
	private static final int BAR_COLOR_1 = Color.rgb(255, 206, 0);
	private static final int BAR_COLOR_2 = Color.rgb(220, 170, 0);
	private static final int BAR_COLOR_3 = Color.rgb(245, 196, 0);
	private static final int LABEL_COLOR = Color.rgb(220, 170, 0);
	private static final int BG_TOP_COLOR = Color.rgb(251, 251, 251);
	private static final int BG_BOTTOM_COLOR = Color.rgb(243, 243, 243);
	
	/**
	 * The paints are static and shared by every instance. onDraw changes their text size and
	 * alpha, so the last instance drawn decides their state.
	 */
	private static final Paint BAR_PAINT_1 = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint BAR_PAINT_2;
	private static final Paint BAR_PAINT_3;
	private static final Paint LABEL_PAINT;
	
	private int _listeners = 0;
	private int _likes = 0;
	private int _messages = 0;
	
	private final int _backgroundTopColor;
	private final int _backgroundBottomColor;
	
	static {
     	// Bar Paint 1
        BAR_PAINT_1.setColor(BAR_COLOR_1);
        BAR_PAINT_1.setStyle(Paint.Style.FILL);
        BAR_PAINT_1.setAntiAlias(true);
 
        // Bar Paint 2
        BAR_PAINT_2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        BAR_PAINT_2.setColor(BAR_COLOR_2);
        BAR_PAINT_2.setStyle(Paint.Style.FILL);
        BAR_PAINT_2.setAntiAlias(true);
 
        // Bar Paint 3
        BAR_PAINT_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        BAR_PAINT_3.setColor(BAR_COLOR_3);
        BAR_PAINT_3.setStyle(Paint.Style.FILL);
        BAR_PAINT_3.setAntiAlias(true);
        
        // Label paint (the values over the bar)
        LABEL_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        LABEL_PAINT.setColor(LABEL_COLOR);
        LABEL_PAINT.setTextAlign(Paint.Align.CENTER);
        // This size is overwritten in onDraw with one scaled by density.
        LABEL_PAINT.setTextSize(12f);
        LABEL_PAINT.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Constructors
	 */
	public StatisticsChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Unset attributes fall back to the default colours; the TypedArray is recycled once both
		// have been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatisticsChartView, defStyle, 0);
		
		this._backgroundTopColor = a.getColor(R.styleable.StatisticsChartView_backgroundTopColor, BG_TOP_COLOR);
		this._backgroundBottomColor = a.getColor(R.styleable.StatisticsChartView_backgroundBottomColor, BG_BOTTOM_COLOR);
		
		a.recycle();
	}

	public StatisticsChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	 
	/**
	 * Draw method
	 */
	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		
		// Get max value between listeners, likes and messages to calculate % values
		int maxValue = Math.max(Math.max(_listeners, _likes), _messages);
		
		// Get pixel size
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// At density 2 and height 200 px, 80 px are kept above the bars for labels, and bars are
		// 30 to 120 px tall.
		int labelMaxHeight = (int) (40F * metrics.density);
		int barMinHeight = (int) (15F * metrics.density);
		int barMaxHeight = this.getHeight() - labelMaxHeight;
		
		// Set label text size
		LABEL_PAINT.setTextSize(12F * metrics.density);
		
		// Background linear gradient drawing
        this._drawBackground(canvas, _backgroundTopColor, _backgroundBottomColor);
        
        // Listeners bar drawing
        this._drawStatisticBar(
        	canvas, 
        	_listeners, 
        	maxValue, 
        	20, 
        	barMinHeight, 
        	barMaxHeight, 
        	BAR_PAINT_1
        );
        
        // Likes bar drawing
        this._drawStatisticBar(
           	canvas, 
           	_likes, 
          	maxValue, 
          	(int)(this.getWidth() / 3F), 
          	barMinHeight, 
          	barMaxHeight, 
          	BAR_PAINT_2
        );
        
        // Messages bar drawing
        this._drawStatisticBar(
           	canvas, 
           	_messages, 
          	maxValue, 
          	this.getWidth() - (this.getWidth() / 3) - 20, 
          	barMinHeight, 
          	barMaxHeight, 
          	BAR_PAINT_3
        );
	}
	
	/*
	 * UTILS
	 */
	
	/**
	 * Draw background
	 * 
	 * @param canvas
	 * @param topColor
	 * @param bottomColor
	 */
	private void _drawBackground(Canvas canvas, int topColor, int bottomColor) {
		Paint backgroundPaint = new Paint();
		// A new shader on each draw follows the current height, so the gradient always spans the
		// full view.
		Shader shader = new LinearGradient(0, 0, 0, this.getHeight(), topColor, bottomColor, Shader.TileMode.CLAMP);
        backgroundPaint.setShader(shader);
        canvas.drawRect(0F, 0F, this.getWidth(), this.getHeight(), backgroundPaint);
	}
	
	/**
	 * Draw a bar with the quantity value above
	 * 
	 * @param canvas		Canvas to draw
	 * @param currValue		Current value
	 * @param maxValue		Max value, to calculate the % of the bar
	 * @param offsetX		Bar horizontal position
	 * @param minHeight		Min bar height
	 * @param maxHeight		Max bar height
	 * @param paint			Paint to use to draw the bar
	 */
	private void _drawStatisticBar(Canvas canvas, int currValue, int maxValue, int offsetX, int minHeight, int maxHeight, Paint paint) {
		// Height is proportional to the largest of the three values but never below minHeight;
		// when all are 0, every bar gets minHeight. With max 100, value 50 and maxHeight 120, the
		// height is 60.
		int barHeight = Math.max(minHeight, (maxValue > 0 ? (int) (((float) currValue / maxValue) * maxHeight) : 0));
		// Every bar is a third of the view wide. At width 300 the bars start at 20, 100 and 180,
		// spanning 20 to 120, 100 to 200 and 180 to 280.
		int barWidth = this.getWidth() / 3;
		// The peak sits at the bar's horizontal middle, and the bar is drawn upward from the
		// view's bottom edge as two triangles meeting at the peak.
		int barOffsetX = offsetX + Math.round(barWidth / 2F);
		int barOffsetY = this.getHeight();
        int barEndY = barOffsetY - barHeight;
		Path path = new Path();
		
		// Left part of the bar
        path.moveTo(offsetX, barOffsetY);
        path.lineTo(barOffsetX, barOffsetY);
        path.lineTo(barOffsetX, barEndY);
        path.lineTo(offsetX, barOffsetY);
        path.close();
        
        // The two halves get different alphas to shade the left and right faces, and the alpha
        // stays set on the shared paint.
        paint.setAlpha(220);
        canvas.drawPath(path, paint);
 
        // Right part of the bar
        path.reset();
        path.moveTo(barOffsetX, barOffsetY);
        path.lineTo(offsetX + barWidth, barOffsetY);
        path.lineTo(barOffsetX, barEndY);
        path.lineTo(barOffsetX, barOffsetY);
        path.close();
        
        paint.setAlpha(242);
        canvas.drawPath(path, paint);
 
        // Value above the bar
        canvas.drawText(currValue + "", barOffsetX, barEndY - 10, LABEL_PAINT);
	}
}
