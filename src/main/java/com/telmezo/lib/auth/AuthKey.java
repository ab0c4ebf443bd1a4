package com.telmezo.lib.auth;

import com.telmezo.lib.util.Base64Util;

import java.io.Serializable;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * API key of a signed-in user: a public key and a secret. The secret never goes on the wire: each
 * request carries a digest of it for the current time (header X-Telmezo-Auth).
 */
public class AuthKey implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String _key;
	private final String _secret;
	
	public AuthKey(String key, String secret) {
		_key = key;
		_secret = secret;
	}
	
	/**
	 * Base64 of "key:timestamp:signature", where timestamp is the current Unix time in seconds
	 * and signature the lowercase hex SHA-1 of "secret:timestamp".
	 */
	public String generateDigest() {
		long timestamp = System.currentTimeMillis() / 1000;
		
		return Base64Util.encode(_key + ":" + timestamp + ":" + _sha1Hex(_secret + ":" + timestamp));
	}
	
	private static String _sha1Hex(String input) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(input.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			
			return hex.toString();
			
		} catch(Exception e) {
			// SHA-1 and UTF-8 are always available on Android
			throw new IllegalStateException("Unable to compute SHA-1: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Create a key from {"key": "...", "secret": "..."}.
	 * 
	 * @return null for null JSON, or when the key or the secret is missing or empty.
	 */
	public static AuthKey createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		String key = !json.isNull("key") ? json.optString("key", null) : null;
		String secret = !json.isNull("secret") ? json.optString("secret", null) : null;
		
		if (key == null || key.length() == 0 || secret == null || secret.length() == 0) {
			LoggerFactory.getLogger(AuthKey.class).warn("Invalid JSON api key: key or secret missing");
			return null;
		}
		
		return new AuthKey(key, secret);
	}
	
}
