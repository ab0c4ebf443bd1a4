package com.telmezo.lib.audio.player;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulate the creation and release of MediaPlayer Android's API to get Visualizer and Equalizer
 * and provide a WaveformSource which extract data from visualizer.
 */
public class MediaPlayerWaveformSource implements WaveformSource {
	
	private final Visualizer _visualizer;
	private final Equalizer _equalizer;
	
	private final Object _lock;
	private final WaveformSource.Point _point;
	private final byte[] _waveform;
	private final Logger _logger;
	
	private boolean _released;
	
	/**
	 * Starting the range at 0 to 30 keeps rmsRange at 30 or more, so the division never divides by
	 * zero.
	 */
	private double _minRms;  // Lowest estimation of RMS detected
	private double _maxRms;  // Highest estimation of RMS detected
	
	
	public MediaPlayerWaveformSource(Visualizer visualizer, Equalizer equalizer) {
		if (visualizer == null) {
			throw new IllegalArgumentException("Visualizer is required");
		}
		
		_logger = LoggerFactory.getLogger(MediaPlayerWaveformSource.class);
		_released = false;
		_lock = new Object();
		_visualizer = visualizer;
		_equalizer = equalizer;
		_minRms = 0d;
		_maxRms = 30d;
		_point = new WaveformSource.Point();
		
		// Setup capture size
		int[] captureSizeRange = Visualizer.getCaptureSizeRange();
		// Capped at 512 bytes or the device maximum, whichever is smaller.
		int captureSize = Math.min(512, captureSizeRange[1]);
		
		_visualizer.setCaptureSize(captureSize);
		// getWaveForm fills a buffer of the capture size, so both must match.
		_waveform = new byte[captureSize];
		
		// Enable visualizer
		int result = _visualizer.setEnabled(true);
		if (result != Visualizer.SUCCESS) {
			_logger.warn("Unable to enable Visualizer (err: " + result + ")");
		}
		
		// Enable equalizer
		if (_equalizer != null) {
			result = _equalizer.setEnabled(true);
			if (result != Equalizer.SUCCESS) {
				_logger.warn("Unable to enable Equalizer (err: " + result + ")");
			}
		}
	}
	
	public void release() {
		synchronized (_lock) {
			// Release is idempotent. The effects are released only once.
			if (!_released) {
				_released = true;
				_releaseVisualizer(_visualizer);
				_releaseEqualizer(_equalizer);
			}
		}
	}
	
	@Override
	public WaveformSource.Point getWaveformPoint() {
		// Extract the waveform data from the Visualiser
		synchronized (_lock) {
			if (_released) {
				return null;
			}
			// Any non-zero status is a capture failure and yields no point.
			if (_visualizer.getWaveForm(_waveform) != Visualizer.SUCCESS) {
				return null;
			}
		}
		
		// Calculate the waveform point from the data
		_point.value = _calculatePoint(_waveform);
		_point.active = true;
		
		// Return the calculated point
		return _point;
	}
	
	/**
	 * Calculate a point iterating over the waveform data and calculating the RMS (Root mean square).
	 */
	private double _calculatePoint(byte[] waveform) {
		// Get the RMS calculated over the waveform
		double sum = 0;
        for (byte streamSample : waveform) {
            // Visualizer samples are unsigned 8-bit values centred on 128. For example, 0xFF
            // becomes 127 and 0x00 becomes -128.
            short sample = (short) ((streamSample & 0xFF) - 128);
            sum += sample * sample;
        }
        
        // RMS ranges from 0 (silence) to 128 (full-scale square wave).
        double rms = Math.sqrt(sum / waveform.length);
        
        // Update the min and max RMS estimation
        _minRms = Math.min(rms, _minRms);
    	_maxRms = Math.max(rms, _maxRms);
    	
		// Calculate the point value
		double rmsRange = _maxRms - _minRms;
		double offset = rms - _minRms;
		// Normalised to 0..1 within the observed range. With min 0 and max 30, an rms of 15 gives
		// 0.5.
		return offset / rmsRange;
	}
	
	private void _releaseVisualizer(Visualizer visualizer) {
		if (visualizer != null) {
			try {
				// Disabled before release. Failures are only logged, so releasing still finishes.
				visualizer.setEnabled(false);
				visualizer.release();
			} catch (Exception e) {
				_logger.warn("Unable to release Visualizer: " + e.getMessage(), e);
			}
		}
	}
	
	private void _releaseEqualizer(Equalizer equalizer) {
		if (equalizer != null) {
			try {
				equalizer.setEnabled(false);
				equalizer.release();
			} catch (Exception e) {
				_logger.warn("Unable to release Equalizer: " + e.getMessage(), e);
			}
		}
	}

}
