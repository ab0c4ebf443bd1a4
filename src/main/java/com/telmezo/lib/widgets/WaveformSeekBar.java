package com.telmezo.lib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.telmezo.lib.waveform.WaveformProvider;

/**
 * SeekBar drawn as the waveform of its provider: the bars before the current progress show as
 * played, the others as not played yet. Touch handling, progress and listeners are the
 * SeekBar's own.
 * 
 */
public class WaveformSeekBar extends SeekBar {
    private static final int PLAYED_COLOR = Color.rgb(242, 140, 40);
    private static final int UNPLAYED_COLOR = Color.argb(160, 255, 255, 255);
    
    private final Paint _playedPaint;
    private final Paint _unplayedPaint;
    private final WaveformView.ProviderBinding _binding;
    
    
    public WaveformSeekBar(Context context) {
        this(context, null);
    }
    
    public WaveformSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }
    
    public WaveformSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        _playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _playedPaint.setColor(PLAYED_COLOR);
        _playedPaint.setStyle(Paint.Style.FILL);
        _unplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _unplayedPaint.setColor(UNPLAYED_COLOR);
        _unplayedPaint.setStyle(Paint.Style.FILL);
        _binding = new WaveformView.ProviderBinding(this);
    }
    
    public WaveformProvider getProvider() {
        return _binding.getProvider();
    }
    
    /**
     * Set the provider to draw (null draws nothing). The bar listens to it only while
     * attached to a window.
     */
    public void setProvider(WaveformProvider provider) {
        _binding.setProvider(provider);
    }
    
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        
        // The played part follows the progress
        invalidate();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _binding.setAttached(true);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        _binding.setAttached(false);
        super.onDetachedFromWindow();
    }
    
    /**
     * The track and thumb of the SeekBar are not drawn: the waveform takes their place.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int max = getMax();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Progress 250 of max 1000 on 300 px plays the first 75 px
        float splitX = getPaddingLeft() + (max > 0 ? width * getProgress() / max : 0F);
        
        WaveformView.drawBars(this, canvas, _binding.getProvider(), splitX, _playedPaint, _unplayedPaint);
    }
}
