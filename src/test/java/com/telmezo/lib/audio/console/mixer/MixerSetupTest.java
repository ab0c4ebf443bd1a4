/*
 * Checks that MixerSetup reads three things: the output sample rate and frames per buffer from
 * AudioManager properties, and low-latency support from the package manager's feature list. The
 * shadow registered in @Config replaces AudioManager.getProperty with a lookup in its own map. The
 * test therefore starts with no properties, read as 0 and false, and then sets them.
 */
package com.telmezo.lib.audio.console.mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.telmezo.custom.TelmezoTestCase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

@Config(shadows = MixerSetupTest.DeviceAudioManagerShadow.class)
public class MixerSetupTest extends TelmezoTestCase {

	@Test
	public void readsTheDevicesAudioProperties() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With both properties missing, getProperty returns null and MixerSetup reports 0. Without
		// the feature flag, there is no low-latency audio.
		assertEquals(0, MixerSetup.getNativeOutputSampleRate(context));
		assertEquals(0, MixerSetup.getNativeOutputBufferSize(context));
		assertFalse(MixerSetup.hasLowLatencyAudio(context));

		// Shadow.extract gives the shadow attached to the app's AudioManager, the same instance
		// MixerSetup reaches through the context.
		DeviceAudioManagerShadow audio = Shadow.extract(context.getSystemService(Context.AUDIO_SERVICE));
		// The values are strings, as getProperty returns them; MixerSetup turns them into the ints
		// checked below.
		audio.properties.put(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, "48000");
		audio.properties.put(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, "192");
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);

		assertEquals(48000, MixerSetup.getNativeOutputSampleRate(context));
		assertEquals(192, MixerSetup.getNativeOutputBufferSize(context));
		assertTrue(MixerSetup.hasLowLatencyAudio(context));
	}

	/**
	 * The device's audio properties, which ShadowAudioManager leaves to the native audio system.
	 */
	@Implements(AudioManager.class)
	public static class DeviceAudioManagerShadow extends ShadowAudioManager {
		/**
		 * Empty at first, so every property reads as null until a test puts one in.
		 */
		final Map<String, String> properties = new HashMap<String, String>();

		@Implementation
		protected String getProperty(String key) {
			return properties.get(key);
		}
	}
}
