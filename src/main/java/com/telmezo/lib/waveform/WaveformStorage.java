package com.telmezo.lib.waveform;

/**
 * Waveform points storage.
 * 
 */
public class WaveformStorage {
    
    private int _increment;
    
    private int _nextIndex;
    
    /**
     * storage
     */
    private double[] _points;

    /**
     * Constructor
     */
    public WaveformStorage() {
        super();
        
        // Room for about 100 seconds of points polled every 100 ms, growing by as much again
        this._increment = 1024;
        this._points = new double[_increment];
    }
    
    /**
     * The array grows by _increment once only one free slot is left. For example, with length 10
     * and _nextIndex 9 it becomes 10 + _increment long before the write.
     */
    public void addPoint(double value) {
        int size = _points.length;
        
        // Buffer capacity
        if(_nextIndex + 1 >= size) {
            double[] incPoints = new double[size + _increment];
            
            // Copy current points
            System.arraycopy(_points, 0, incPoints, 0, size);
            
            // Set the new resized array
            this._points = incPoints;
        }
        
        // Add point to buffer
        this._points[_nextIndex] = value;
        this._nextIndex++;
    }
}
