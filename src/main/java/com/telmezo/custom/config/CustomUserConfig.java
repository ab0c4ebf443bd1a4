/*
 * Stores UserApplicationData in the inherited shared preferences as one Base64 serialized string
 * under a single key, and reads it back.
 */
package com.telmezo.custom.config;

import android.content.SharedPreferences;

import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.util.SerializationUtil;

public class CustomUserConfig extends UserConfig {

	public CustomUserConfig(SharedPreferences preferences) {
		super(preferences);
	}
	
	public void setUserApplicationData(UserApplicationData data) {
		
		// A null argument removes the cached entry instead of writing a value.
		if(data != null) {
			_getPreferences()
				.edit()
				.putString("spcUserApplicationData", SerializationUtil.serializeBase64(data))
				.apply();
		} else {
			_getPreferences()
				.edit()
				.remove("spcUserApplicationData")
				.apply();
		}
	}
	
	public UserApplicationData getUserApplicationData() {
		
		UserApplicationData data = null;
		
		// Any exception while reading, decoding or casting removes the stored entry and returns
		// null, so a corrupt value is not read again on the next call.
		try {
            String encodedData = _getPreferences().getString("spcUserApplicationData", null);
            data = (UserApplicationData)SerializationUtil.deserializeBase64(encodedData);
        } catch (Exception ex) {
            _getPreferences().edit().remove("spcUserApplicationData").apply();
        }
		
		return data;
	}
}
