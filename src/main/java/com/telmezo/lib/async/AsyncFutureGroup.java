/*
 * Tracks a set of pending futures so they can all be aborted together; each future adds itself
 * when registered and removes itself once settled.
 */
package com.telmezo.lib.async;

import com.telmezo.lib.util.SafeCollection;

public class AsyncFutureGroup {
	
	private final SafeCollection<AsyncFuture> _futures;
	
	
	public AsyncFutureGroup() {
		_futures = new SafeCollection<AsyncFuture>();
	}
	
	public void abort() {
		for (AsyncFuture future : _futures) {
			future.abort();
		}
	}
	
	void onRegister(AsyncFuture future) {
		_futures.add(future);
	}
	
	void onDone(AsyncFuture future) {
		_futures.remove(future);
	}

}
