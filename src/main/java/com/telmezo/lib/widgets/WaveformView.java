package com.telmezo.lib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.telmezo.lib.util.MathUtil;
import com.telmezo.lib.waveform.WaveformProvider;
import com.telmezo.lib.waveform.WaveformProviderListener;
import com.telmezo.lib.waveform.WaveformUtil;

/**
 * Draws the points of a WaveformProvider as vertical bars in the order getPoints gives them,
 * the first on the left, and redraws whenever the provider reports a change.
 * 
 */
public class WaveformView extends View {
    private static final int BAR_COLOR = Color.argb(200, 255, 255, 255);
    
    /**
     * Bar width and space between bars, in dp
     */
    static final float BAR_WIDTH_DP = 2F;
    static final float BAR_GAP_DP = 1F;
    
    private final Paint _barPaint;
    private final ProviderBinding _binding;
    
    
    public WaveformView(Context context) {
        this(context, null);
    }
    
    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _barPaint.setColor(BAR_COLOR);
        _barPaint.setStyle(Paint.Style.FILL);
        _binding = new ProviderBinding(this);
    }
    
    public WaveformProvider getProvider() {
        return _binding.getProvider();
    }
    
    /**
     * Set the provider to draw (null draws nothing). The view listens to it only while
     * attached to a window.
     */
    public void setProvider(WaveformProvider provider) {
        _binding.setProvider(provider);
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
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Everything is drawn with one colour: no split point
        drawBars(this, canvas, _binding.getProvider(), Float.MAX_VALUE, _barPaint, _barPaint);
    }
    
    
    /**
     * Draw the provider's points as bars centred on the vertical middle of the view's padded
     * area. Bars starting left of splitX use beforePaint, the others afterPaint.
     */
    static void drawBars(View view, Canvas canvas, WaveformProvider provider, float splitX, Paint beforePaint, Paint afterPaint) {
        if (provider == null) {
            return;
        }
        
        Pair<double[], boolean[]> points = provider.getPoints();
        if (points == null || points.first == null || points.first.length == 0) {
            return;
        }
        
        float density = view.getResources().getDisplayMetrics().density;
        float barWidth = Math.max(1F, BAR_WIDTH_DP * density);
        float barStep = barWidth + Math.max(1F, BAR_GAP_DP * density);
        
        float left = view.getPaddingLeft();
        float top = view.getPaddingTop();
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        
        // As many bars as fit in the width, e.g. 300 px at step 3 px gives 100 bars
        int count = (int) ((width + barStep - barWidth) / barStep);
        if (count <= 0 || height <= 0) {
            return;
        }
        
        double[] values = WaveformUtil.interpolate(points.first, count);
        float centerY = top + height / 2F;
        
        for (int i = 0; i < count; i++) {
            // A silent (or unknown) point still shows as a thin line
            double value = Double.isNaN(values[i]) ? 0D : MathUtil.between(0D, 1D, values[i]);
            float barHeight = Math.max(1F, (float) (value * height));
            float x = left + i * barStep;
            
            canvas.drawRect(x, centerY - barHeight / 2F, x + barWidth, centerY + barHeight / 2F, x < splitX ? beforePaint : afterPaint);
        }
    }
    
    
    /**
     * The provider a waveform widget draws, listened to only while the widget is attached to a
     * window. Providers call their listeners on any thread (the polling timer, the API callback),
     * so the redraw is only requested here.
     */
    static class ProviderBinding implements WaveformProviderListener {
        private final View _view;
        private WaveformProvider _provider;
        private boolean _attached;
        
        ProviderBinding(View view) {
            _view = view;
        }
        
        WaveformProvider getProvider() {
            return _provider;
        }
        
        void setProvider(WaveformProvider provider) {
            if (provider == _provider) {
                return;
            }
            
            if (_provider != null && _attached) {
                _provider.removeListener(this);
            }
            
            _provider = provider;
            
            if (_provider != null && _attached) {
                _provider.addListener(this);
            }
            
            _view.invalidate();
        }
        
        void setAttached(boolean attached) {
            _attached = attached;
            
            if (_provider != null && attached) {
                _provider.addListener(this);
            } else if (_provider != null) {
                _provider.removeListener(this);
            }
        }
        
        @Override
        public void onWaveformChange(double[] points, boolean[] actives) {
            _view.postInvalidate();
        }
        
        @Override
        public void onWaveformPoint(double point, boolean active) {
            _view.postInvalidate();
        }
    }
}
