package com.telmezo.lib.waveform;

import android.util.Pair;

import com.telmezo.lib.util.SafeCollection;

import java.util.Arrays;

/**
 * Base implementation of WaveformProvider.
 * This class handle the storage of the waveform points and their 
 * "active" status. Subclasses must feed it with new points, but 
 * it's up to subclass to decide the way and where to get new points.
 * 
 */
public class WaveformBaseProvider implements WaveformProvider {

    /**
     * Waveform points
     */
    protected final double[] _points;
    
    /**
     * Points "active" status (true = active, false = not active)
     */
    protected final boolean[] _actives;
    
    /**
     * Current position in fixed waveform array
     */
    private int _index;
    
    /**
     * Subscribed listeners
     */
    private final SafeCollection<WaveformProviderListener> _listeners;
    
    /**
     * Points storage
     */
    private WaveformStorage _storage;


    /**
     * Constructor.
     */
    public WaveformBaseProvider(int size) {
        super();
        
        // Initialize points and default active status
        this._points = new double[size];
        // _points and _actives always share one length, fixed here; every method indexes both with
        // the same slot.
        this._actives = new boolean[size];
        this._listeners = new SafeCollection<WaveformProviderListener>();
        // Starting at size means the first _addPoint writes slot size - 1, and until then
        // getPoints returns the arrays in stored order.
        this._index = size;
        this._storage = null;
    }
    
    @Override
    public void addListener(WaveformProviderListener listener) {
        this._listeners.add(listener);
    }
    
    @Override
    public void removeListener(WaveformProviderListener listener) {
        this._listeners.remove(listener);
    }
    
    @Override
    public Pair<double[], boolean[]> getPoints() {
        // Returns copies, so callers can change them without touching the stored ring. Output
        // starts at slot _index and wraps round to slot 0; with size 4 and _index 1 the order is
        // slots 1, 2, 3, 0.
        double[] outputPoints = new double[_points.length];
        boolean[] outputActives = new boolean[_actives.length];
        
        // Re-order array
        if(_index < _points.length) {
            System.arraycopy(_points, _index, outputPoints, 0, outputPoints.length - _index);
            System.arraycopy(_actives, _index, outputActives, 0, outputActives.length - _index);
        }
        if(_index > 0) {
            System.arraycopy(_points, 0, outputPoints, (outputPoints.length - _index), _index);
            System.arraycopy(_actives, 0, outputActives, (outputActives.length - _index), _index);
        }
        
        return new Pair<double[], boolean[]>(outputPoints, outputActives);
    }
    
    @Override
    public Pair<double[], boolean[]> getScaledPoints(int size) {
        throw new IllegalStateException("Feature not implemented");
    }
    
    /**
     * Reset current waveform
     */
    protected final void _resetPoints() {
        Arrays.fill(_points, 0D);
        Arrays.fill(_actives, false);
    }
    
    /**
     * Set the whole current waveform and its activeness status.
     * The given points are copied at the end of the fixed array
     * (as many as it can contain); the remaining leading slots are
     * left at 0 value and not active.
     * 
     * @param points        Waveform points
     * @param actives       Actives status for each point
     */
    protected final void _setPoints(double[] points, boolean[] actives) {
        // Null or mismatched arrays are rejected before the reset, so a bad call leaves the
        // current waveform as it was.
        if(points == null || actives == null || points.length != actives.length)
            throw new IllegalArgumentException("Points and actives arrays should have the same length");
        
        // Reset current waveform
        this._resetPoints();
        
        // Set points and actives arrays (as many points as array can contain)
        int count = Math.min(_points.length, points.length);
        // Input is right-aligned. With size 870 and 500 points, offset is 370 and slots 0 to 369
        // stay 0 and inactive. With 1000 points only the first 870 are kept.
        int offset = _points.length - count;
        
        System.arraycopy(points, 0, _points, offset, count);
        System.arraycopy(actives, 0, _actives, offset, count);
        
        // Pointing _index at the first copied point makes getPoints return the copied points in
        // input order, followed by the zeroed leading slots.
        this._index = offset;
        
        // Add to storage
        WaveformStorage storage = _storage;
        
        if(storage != null) {
            // Storage and listeners get the full input arrays, including points beyond the
            // capacity that were not copied above.
            for(int i = 0; i < points.length; i++) {
                if(actives[i] == true)
                    storage.addPoint(points[i]);
            }
        }
        
        // Trigger change
        for(WaveformProviderListener listener : _listeners) {
            listener.onWaveformChange(points, actives);
        }
    }
    
    /**
     * Add new point to the end of the waveform
     * 
     * @param value     Point value
     * @param active    Point "is active" status (true = active, false = not active)
     */
    protected final void _addPoint(double value, boolean active) {
        // Writes move downward and wrap from slot 0 to the last slot, overwriting the slot written
        // size calls earlier.
        this._index = ((_index > 0 ? _index - 1 : _points.length - 1));
        this._points[_index] = value;
        this._actives[_index] = active;
        
        // Add to storage
        WaveformStorage storage = _storage;
        
        // Only active points reach the storage; inactive ones still notify the listeners.
        if(storage != null && active == true)
            storage.addPoint(value);
        
        // Trigger change
        for(WaveformProviderListener listener : _listeners) {
            listener.onWaveformPoint(value, active);
        }
    }
}
