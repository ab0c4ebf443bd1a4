/*
 * Implements every callback as a no-op, so subclasses override only the outcomes they need.
 */
package com.telmezo.lib.async;

public class AsyncCallbackBase<R, E> implements AsyncCallback<R, E> {

	@Override
	public void onSuccess(R result) {
	}

	@Override
	public void onFailure(E error) {
	}

	@Override
	public void onAbort() {
	}

	@Override
	public void onDone() {
	}

}
