package com.telmezo.lib.auth;

import com.telmezo.lib.util.Base64Util;

/**
 * Email and password of an account, sent to sign in (header X-Telmezo-Account).
 */
public class AuthAccount {

	private final String _email;
	private final String _password;
	
	public AuthAccount(String email, String password) {
		_email = email;
		_password = password;
	}
	
	/**
	 * Base64 of "email:password".
	 */
	public String generateDigest() {
		return Base64Util.encode(_email + ":" + _password);
	}
	
}
