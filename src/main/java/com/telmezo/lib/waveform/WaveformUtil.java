package com.telmezo.lib.waveform;

import com.telmezo.lib.util.ArrayUtil;

import java.util.Arrays;

/**
 * Waveform helper
 * 
 */
public class WaveformUtil {

	/**
	 * Normalizes a waveform vector between [0..1]
	 * @param waveform	Waveaform to normalize
	 * @return			Normalized waveform
	 */
	static public double[] normalize(double[] waveform) {
		// Check
		if(waveform == null || waveform.length < 2)
			return waveform;
		
		// Find max value
		double max = waveform[0];
		
		// Each value is divided by the largest, so the peak becomes 1: [2, 4, 1] becomes [0.5, 1,
		// 0.25]. The input array is changed and returned, and arrays shorter than 2 or all zeros
		// come back unchanged.
		for(int i=1; i < waveform.length; i++)
			max = waveform[i] > max ? waveform[i] : max;
		
		// A silent waveform stays as it is
		if(max == 0D)
			return waveform;
		
		for(int i=0; i < waveform.length; i++)
			waveform[i] = Math.min(1D, waveform[i] / max); // Clamp to 1
		
		return waveform;
	}
	
	/**
	 * Interpolate a waveform vector
	 * @param inWaveform	Waveform to interpolate
	 * @param outValues		New array length
	 * @return				Interpolated waveform
	 */
	static public double[] interpolate(double[] inWaveform, int outValues) {
		int inputLength = inWaveform.length;
		double[] interpolatedWaveform = new double[outValues];
		
		// Check for no interpolation is necessary
		if(outValues == inputLength) {
			// Returns the input array itself, not a copy, so later in-place changes also affect
			// the caller's array.
			interpolatedWaveform = inWaveform;
		}
		
		// Check for desired length <= 0
		else if(outValues <= 0) {
			interpolatedWaveform = new double[0];
		}
		
		// Check for desired length == 1
		else if(outValues == 1) {
			// A single output is the mean of all inputs, 0 when there are none.
			Arrays.fill(interpolatedWaveform, inputLength > 0 ? ArrayUtil.sum(inWaveform) / inputLength : 0D);
		}
		
		// Check for input length == 1
		else if(inputLength == 1) {
			Arrays.fill(interpolatedWaveform, inWaveform[0]);
		}
		
		// Check for input length == 0
		else if(inputLength == 0) {
			interpolatedWaveform = new double[outValues];
		}
		
		// Upsampling
		else if(outValues > inputLength) {
			// Output i maps to input position i * in / out. With 4 inputs and 8 outputs this gives
			// 0, 0.5, 1 up to 3.5, blending the two neighbours linearly.
			double interpolationValue = (inputLength * 1D) / outValues;
			
			for(int i = 0; i < outValues; i++) {
				double x = i * interpolationValue;
				int xLeftIndex = (int)Math.floor(x);
				int xRightIndex = xLeftIndex + 1;
				double xLeftCoeff = x - xLeftIndex;
				
				// Past the last input there is no right neighbour, so the last value is repeated;
				// at x = 3.5 above, the output is input[3].
				if(xRightIndex == inputLength) {
					// until here the bounding values are the same one
					interpolatedWaveform[i] = inWaveform[xLeftIndex];
				} else {
					// take proper bounding values
					interpolatedWaveform[i] = (inWaveform[xLeftIndex] * (1D - xLeftCoeff)) + (inWaveform[xRightIndex] * xLeftCoeff);
				}
			}
		}
		
		// Downsampling
		else {
			double newValuesSpanFactor = ((inputLength * 1D) / outValues);

			int inputSampleIndex = 0;
			double residualSampleValue = 0;
			
			for(int i=0; i<outValues; i++) {
				double intermediateOutputIndex = (i+1) * newValuesSpanFactor; // e.g. newValuesSpanFactor=2.5 -> 2.5, 5, 7.5
				int intermediateOutputWholeIndex = (int)Math.floor(intermediateOutputIndex);
				double intermediateOutputIndexFraction = intermediateOutputIndex - intermediateOutputWholeIndex;
				
				double sampleValue = residualSampleValue;
				
				// Sum to sampleValues up until intermediateOutputWholeIndex (first time 0 -> 2)
				while(inputSampleIndex < intermediateOutputWholeIndex)
					sampleValue += inWaveform[inputSampleIndex++];
				
				// Take the fraction of the next sample and keep the rest for the next output value
				if(intermediateOutputIndexFraction > 0d) {
					if(inputSampleIndex < inputLength) {
						sampleValue += inWaveform[inputSampleIndex] * intermediateOutputIndexFraction;
						residualSampleValue = inWaveform[inputSampleIndex] * (1-intermediateOutputIndexFraction);
						inputSampleIndex++;
					}
				} else {
					residualSampleValue = 0D;
				}
				
				// Dividing the summed span by the span factor turns it into an average over about
				// that many inputs.
				interpolatedWaveform[i] = sampleValue / newValuesSpanFactor;
			}
		}
		
		return interpolatedWaveform;
	}

	/**
	 * Generates a sample uniform waveform
	 * @param n		Amount of points
	 * @return		Generated points
	 */
	static public double[] generateSyn(final int n) {
		double[] points = new double[n];		
		float A=.5f;
		float B=.2f;
		// Each sine adds at most 0.1 either way around 0.5, so values stay within 0.3 to 0.7, and
		// the pattern repeats every 48 points.
		float M1=48;  // period of the first sine, in points
		float M2=24;  // period of the second sine, in points
	
		for(int i = 1; i <= n; i++) {
			float s = (float) (A + .5 * B * Math.sin(2 * Math.PI * i / M1) + .5 * B * Math.sin(2 * Math.PI * i / M2));
			points[i-1] = Math.min(Math.max(0f, s), 1f);
		}

		return points;
	}
}
