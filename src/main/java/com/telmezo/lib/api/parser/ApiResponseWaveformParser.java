/*
 * Turns a JSON response into a waveform: each entry of its "points" array becomes one double in
 * the same order, and any parse failure is logged and yields null instead of throwing.
 */
package com.telmezo.lib.api.parser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class ApiResponseWaveformParser extends ApiResponseJsonParser<double[]> {

	@Override
	public double[] parse(JSONObject entity) {
		double[] output;
		
		try {
			JSONArray pointsJson = entity.getJSONArray("points");
			output = new double[pointsJson.length()];
			
			for(int i = 0, l = pointsJson.length(); i < l; i++) {
				output[i] = pointsJson.getDouble(i);
			}
		} catch(Exception ex) {
			LoggerFactory.getLogger(ApiResponseParser.class).error("Unable to parse Waveform JSON response: "+ex.getMessage(), ex);
			output = null;
		}
		
		return output;
	}

}
