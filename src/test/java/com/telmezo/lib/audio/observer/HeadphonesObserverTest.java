/*
 * Feeds broadcast intents straight into HeadphonesObserver.onReceive and records, in order, which
 * listener callbacks fire.
 */
package com.telmezo.lib.audio.observer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.AudioManager;

import com.telmezo.custom.TelmezoTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HeadphonesObserverTest extends TelmezoTestCase {

	@Test
	public void tellsItsListenerOfUnplugAndPlug() {
		final List<String> heard = new ArrayList<String>();
		HeadphonesObserver observer = new HeadphonesObserver();
		observer.setListener(new HeadphonesObserver.HeadphonesListener() {
			@Override
			public void onHeadphonesPlugged() {
				heard.add("plugged");
			}

			@Override
			public void onHeadphonesUnplugged() {
				heard.add("unplugged");
			}
		});

		// ACTION_AUDIO_BECOMING_NOISY, the broadcast sent when audio is about to leave headphones
		// for the speaker, is reported as an unplug.
		observer.onReceive(RuntimeEnvironment.getApplication(), new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// A headset plug intent with state 1 is reported as a plug.
		observer.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));

		// Checks both the callbacks and their order, one per intent.
		assertEquals(Arrays.asList("unplugged", "plugged"), heard);
	}
}
