/*
 * Handle to a running operation that reports progress and can be aborted.
 */
package com.telmezo.lib.async;

import com.telmezo.lib.progress.ProgressProvider;

public interface AsyncFuture<R, E> extends ProgressProvider {
	
	/**
	 * Abort operation. 
	 */
	public AsyncFuture<R, E> abort();
	
}
