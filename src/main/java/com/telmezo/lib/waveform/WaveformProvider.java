package com.telmezo.lib.waveform;

import android.util.Pair;

/**
 * Exposes a fixed-length waveform with an active flag per point, and notifies registered listeners
 * of changes. getScaledPoints may throw IllegalStateException where it is unsupported, as the base
 * provider does.
 */
public interface WaveformProvider {
    
    /**
     * Add this provider listener
     * 
     * @param listener  Listener to add
     */
    public void addListener(WaveformProviderListener listener);
    
    /**
     * Remove this provider listener
     * 
     * @param listener  Listener to remove
     */
    public void removeListener(WaveformProviderListener listener);
    
    /**
     * Return the current waveform data points, ordered from the oldest
     * to the most recent one. Returned arrays may contain also 0 values
     * where no point has been collected yet.
     * 
     * Returns the same amount of points and actives status.
     * 
     * @return First: Array containing waveform points
     *         Second: Array containing active status for each point above
     */
    public Pair<double[], boolean[]> getPoints();
    
    
    /**
     * Return the scaled version of current waveform data points.
     * Returns a set of points with size equals to the provided value.
     * 
     * This method may be not implemented in all classes.
     * 
     * @param size      Output points size
     * 
     * @return First: Array containing waveform points
     *         Second: Array containing active status for each point above
     */
    public Pair<double[], boolean[]> getScaledPoints(int size);
}
