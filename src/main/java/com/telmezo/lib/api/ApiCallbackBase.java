/*
 * Abstract AsyncCallbackBase with ApiError errors, usable wherever an ApiCallback is expected.
 */
package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallbackBase;

public abstract class ApiCallbackBase<R> 
								extends AsyncCallbackBase<R, ApiError> 
									implements ApiCallback<R> {
	
}
