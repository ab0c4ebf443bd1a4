package com.telmezo.lib.audio.console.mixer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

/**
 * Common setup shared by all driver and mixer implementations.
 */
public abstract class MixerSetup {
	
	// Track IDs: playlists first, then effects, then decks (all starting from 1)
	public static final int[] MEDIA_TRACK_IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	/**
	 * Playlist, effect and deck IDs are disjoint and together match MEDIA_TRACK_IDS.
	 */
	public static final int[] PLAYLIST_TRACK_IDS = { 1, 2 };
	public static final int[] EFFECTS_TRACK_IDS = { 3, 4, 5, 6, 7, 8, 9, 10 };
	public static final int[] DECKS_TRACK_IDS = { 11, 12 };
	
	/**
	 * True when the device declares the low latency audio feature.
	 */
	public static boolean hasLowLatencyAudio(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
	}
	
	/**
	 * Returns 0 when the rate is unknown: API level below 17 or the property is not reported.
	 */
	public static int getNativeOutputSampleRate(final Context context) {
		int sampleRate = 0;
		
		// AudioManager.getProperty exists only from API level 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Use the hardware sampling rate which is optimal for audio playback
		    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		    
		    if (sampleRateStr != null) {
		    	// Throws NumberFormatException if the reported value is not an integer.
		    	sampleRate = Integer.parseInt(sampleRateStr);
		    }
		}
		
		return sampleRate;
	}
	
	/**
	 * Frames per buffer, not bytes. Returns 0 when unknown, as for the sample rate.
	 */
	public static int getNativeOutputBufferSize(final Context context) {
		int bufferSize = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Use the hardware buffer size which is optimal for audio playback
		    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    String bufferSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		    
		    if (bufferSizeStr != null) {
		    	bufferSize = Integer.parseInt(bufferSizeStr);
		    }
		}
		
		return bufferSize;
	}
	
}
