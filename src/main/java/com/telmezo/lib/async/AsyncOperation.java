package com.telmezo.lib.async;

/**
 * A running operation that can be aborted.
 */
public interface AsyncOperation {
	
	/**
	 * Abort the operation. Called at most once, by the future of the operation.
	 */
	void abort();
	
}
