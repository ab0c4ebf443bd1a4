/*
 * Async callback whose error type is fixed to ApiError.
 */
package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallback;

public interface ApiCallback<R> extends AsyncCallback<R, ApiError> {

}
