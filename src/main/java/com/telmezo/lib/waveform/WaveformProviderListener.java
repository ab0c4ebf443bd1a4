package com.telmezo.lib.waveform;

/**
 * Called by the provider on the thread that changed the waveform: onWaveformChange after a full
 * replacement, onWaveformPoint for each appended point.
 */
public interface WaveformProviderListener {
    
    /**
     * Handle waveform points change
     * 
     * @param points    New waveform points
     * @param actives   New active status for each point
     */
    void onWaveformChange(double[] points, boolean[] actives);
    
    /**
     * Handle new waveform point
     * 
     * @param point     New value
     * @param active    New active status
     */
    void onWaveformPoint(double point, boolean active);
}
