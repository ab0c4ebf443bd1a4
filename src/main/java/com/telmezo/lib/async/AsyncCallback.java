package com.telmezo.lib.async;

/**
 * Callback for an async operation that ends in success with an R, failure with an E, or abort.
 */
public interface AsyncCallback<R, E> {
	
	/**
	 * Called when operation succeed
	 */
	void onSuccess(final R result);
	
	/**
	 * Called when operation failed
	 */
	void onFailure(final E error);
	
	/**
	 * Called when operation aborted
	 */
	void onAbort();
	
	/**
	 * Called when operation done (succeed, failed or aborted)
	 */
	void onDone();

}
