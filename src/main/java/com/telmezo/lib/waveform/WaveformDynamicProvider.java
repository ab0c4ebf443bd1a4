package com.telmezo.lib.waveform;

import com.telmezo.lib.util.MathUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dynamic waveform provider which has the only purpose 
 * to update waveform points by periodically polling a 
 * WaveformSource
 * 
 */
public class WaveformDynamicProvider extends WaveformBaseProvider {
 
    /**
     * Amount of points kept in the waveform
     */
    private static final int WAVEFORM_SIZE = 1024;

    /**
     * Waveform polling interval (ms)
     */
    private static final int POLLING_MS = 100;
    
    /**
     * Polling timer
     */
    private final Timer _pollingTimer;

    /**
     * Current polling task
     */
    private TimerTask _pollingTask;
    
    /**
     * Waveform source
     */
    private WaveformSource _source;
    
    /**
     * Fake point data
     */
    private double _lastValue;
    
    /**
     * Constructor
     */
    public WaveformDynamicProvider(Timer pollingTimer) {
        // At 1024 points polled every 100 ms, the waveform holds about 102 seconds of history.
        super(WAVEFORM_SIZE);
    
        // The caller supplies the timer and it may run other tasks, so stop cancels only this
        // provider's task, never the timer.
        this._pollingTimer = pollingTimer;
        this._lastValue = 0.5D;
    }
    
    /**
     * Start waveform polling
     * 
     * @param source    Waveform source
     */
    public void start(WaveformSource source) {
        // Stopping first keeps at most one PollingTask scheduled by this provider; a null source
        // leaves polling stopped.
        this.stop();
        
        if(source == null || source == _source)
            return;
        
        // Reset current waveform and start
        this._resetPoints();
        this._source = source;
        this._pollingTask = new PollingTask();
        // A delay of 0 takes the first point at once, then one every POLLING_MS on the timer's
        // thread.
        this._pollingTimer.scheduleAtFixedRate(_pollingTask, 0, POLLING_MS);
    }
    
    /**
     * Stop waveform polling
     */
    public void stop() {
        if(_pollingTask == null)
            return;
       
        _pollingTask.cancel();
        // purge drops the cancelled task from the timer queue.
        _pollingTimer.purge();
        _pollingTask = null;
        _source = null;
    }
    
    /**
     * Polling routine task
     */
    private class PollingTask extends TimerTask {
        
        @Override
        public void run() {
            // Read once, because stop may clear _source from another thread while this runs.
            WaveformSource source = _source;
            
            if(source == null) {
                return;
            }
            
            // Read source point or generate a fake one
            WaveformSource.Point point = source.getWaveformPoint();
            
            double value;
            boolean active;
            
            if(point != null) {
                value = point.value;
                active = point.active;
            } else {
                // With no source point, a fake one continues from _lastValue and is marked
                // inactive, so it never reaches storage.
                value = _getNextFakePoint();
                active = false;
            }
            
            // Add point (or a fake one)
            _addPoint(value, active);
            _lastValue = value;
        }

        /**
         * Return the next fake point
         * 
         * @return Next fake point
         */
        private double _getNextFakePoint() {
            // Random walk in steps of 0.05. It goes up on a coin flip while below 0.75, otherwise
            // down while above 0.25, otherwise up. Starting from 0.5 it stays roughly within 0.2
            // to 0.8.
            double val = Math.random();
            double next = _lastValue;
            
            if(val > 0.5 && next < 0.75)
                next += 0.05;
            else if(next > 0.25)
                next -= 0.05;
            else
                next += 0.05;
            
            // Normalize to range [0..1]
            next = MathUtil.between(0D, 1D, next);
            return next;
        }
    }
}
