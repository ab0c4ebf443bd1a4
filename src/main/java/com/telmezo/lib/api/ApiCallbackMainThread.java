/*
 * Wraps another callback through AsyncCallbackMainThread with the error type fixed to ApiError, so
 * the wrapper can be passed as an ApiCallback.
 */
package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.async.AsyncCallbackMainThread;

public class ApiCallbackMainThread<R> extends AsyncCallbackMainThread<R, ApiError> implements
		ApiCallback<R> {

	public ApiCallbackMainThread(AsyncCallback<R, ApiError> callback) {
		super(callback);
	}

}
