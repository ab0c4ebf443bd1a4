package com.telmezo.lib.waveform;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The waveform arithmetic the seek bar and the live waveform draw from.
 */
public class WaveformUtilTest {

	@Test
	public void downsamplingAveragesEachSpanAndASilentWaveformStaysSilent() {
		// 5 points to 2: each output is the mean of two and a half inputs
		assertArrayEquals(new double[] {1.8, 4.2}, WaveformUtil.interpolate(new double[] {1, 2, 3, 4, 5}, 2), 1e-9);

		assertArrayEquals(new double[] {0, 0, 0}, WaveformUtil.normalize(new double[] {0, 0, 0}), 0);
	}

	@Test
	public void storageTakesPointsPastItsFirstSize() {
		WaveformStorage storage = new WaveformStorage();
		for (int i = 0; i < 5000; i++) {
			storage.addPoint(i);
		}
	}
}
