package com.telmezo.lib.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Wraps a callback so that each of its methods runs on the main (UI) thread: every call is
 * posted to the main looper, in the order it is made, even when made on the main thread.
 */
public class AsyncCallbackMainThread<R, E> implements AsyncCallback<R, E> {

	private final AsyncCallback<R, E> _callback;
	private final Handler _handler;
	
	public AsyncCallbackMainThread(AsyncCallback<R, E> callback) {
		_callback = callback;
		_handler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onSuccess(final R result) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_callback.onSuccess(result);
			}
		});
	}

	@Override
	public void onFailure(final E error) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_callback.onFailure(error);
			}
		});
	}

	@Override
	public void onAbort() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_callback.onAbort();
			}
		});
	}

	@Override
	public void onDone() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_callback.onDone();
			}
		});
	}
	
}
