package com.telmezo.lib.waveform;

/**
 * Source of waveform points, polled by WaveformDynamicProvider.
 * 
 */
public interface WaveformSource {
    
    /**
     * Return the current waveform point
     * 
     * @return Current point, or null when no point is available now
     *         (the provider then adds a fake, not active, one)
     */
    public Point getWaveformPoint();
    
    
    /**
     * Waveform point. A source may reuse the same instance on every call,
     * so readers copy the values they need.
     */
    public static class Point {
        
        /**
         * Point value, in range [0..1]
         */
        public double value;
        
        /**
         * Point "active" status (true = read from real audio data)
         */
        public boolean active;
    }
}
