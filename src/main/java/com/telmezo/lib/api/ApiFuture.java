package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.async.AsyncFuture;
import com.telmezo.lib.async.AsyncFutureGroup;

/**
 * API future interface extending async future. 
 */
public interface ApiFuture<R> extends AsyncFuture<R, ApiError> {
    
    /**
     * Attach a callback.
     * 
     * @param callback
     * @return This future.
     */
    public ApiFuture<R> notify(AsyncCallback<R, ApiError> callback);
    
    /**
     * Attach to a group of asynchronous operations.
     * 
     * @param group
     * @return This future.
     */
    public ApiFuture<R> notify(AsyncFutureGroup group);
    
}
