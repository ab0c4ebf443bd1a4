package com.telmezo.lib.async;

import com.telmezo.lib.progress.ProgressProvider;
import com.telmezo.lib.util.SafeCollection;

/**
 * Future whose outcome is settled once. Only the first handleSuccess, handleFailure or handleAbort
 * call takes effect.
 */
public class AsyncFutureImpl<R, E> implements AsyncFuture<R, E> {
	
	private final ProgressProvider _progressProvider;
	private final AsyncOperation _operation;
	private final SafeCollection<AsyncCallback<R, E>> _callbacks;
	private final SafeCollection<AsyncFutureGroup> _groups;
	private final Object _lock = new Object();
	
	private boolean _done;
	private boolean _success;
	private boolean _failure;
	private boolean _aborted;
	private R _result;
	private E _error;
	
	
	public AsyncFutureImpl(final AsyncOperation operation,
						   final ProgressProvider progressProvider) {
		_operation = operation;
		_progressProvider = progressProvider;
		_callbacks = new SafeCollection<AsyncCallback<R, E>>();
		_groups = new SafeCollection<AsyncFutureGroup>();
		_done = false;
		_success = false;
		_failure = false;
		_aborted = false;
		_result = null;
		_error = null;
	}

	@Override
	public AsyncFuture<R, E> abort() {
		// With no operation, abort does nothing and the future stays pending.
		if (_operation != null) {
			handleAbort();
		}
		
		return this;
	}

	public AsyncFuture<R, E> notify(final AsyncCallback<R, E> callback) {
		boolean completed;
		
		// Register the callback if the operation has not completed
		synchronized (_lock) {
			// Reading _done and adding under the same lock means a callback is either stored
			// before completion or run here, never lost or run twice.
			completed = _done;
			if (!completed) {
				_callbacks.add(callback);
			}
		}
		
		// If the operation has already completed, the callback will be called
		// synchronously otherwise it's already been registered (so it will be
		// called when the operation will be done)
		if (completed) {
			// Late callbacks hear the outcome that settled the future, an abort included.
			if (_success) {
				callback.onSuccess(_result);
			} else if (_aborted) {
				callback.onAbort();
			} else {
				callback.onFailure(_error);
			}
			
			callback.onDone();
		}
		
		return this;
	}
	
	public AsyncFuture<R, E> notify(final AsyncFutureGroup group) {
		boolean completed;
		
		// Register the group if the operation has not completed
		synchronized (_lock) {
			completed = _done;
			if (!completed) {
				_groups.add(group);
				group.onRegister(this);
			}
		}
		
		// If the operation has already completed, the group will be notified
		// synchronously otherwise it's already been registered (so it will be
		// notified when the operation will be done)
		if (completed) {
			// The group gets onRegister then onDone right away, so an already completed future
			// never stays in its pending set.
			group.onRegister(this);
			group.onDone(this);
		}
		
		return this;
	}
	
	public void handleAbort() {
		// Update the operation completion status
		synchronized (_lock) {
			// Completion is settled once. Later abort, success or failure calls are ignored.
			if (_done)
				return;
			
			_done = true;
			_aborted = true;
		}
			
		// Abort operation
		_operation.abort();
		
		// Call all registered callbacks then clear them
		for (AsyncCallback<R, E> callback : _callbacks) {
			callback.onAbort();
			callback.onDone();
		}
		
		// Notify all registered groups
		for (AsyncFutureGroup group : _groups) {
			group.onDone(this);
		}
		
		// Clearing drops references to callbacks and groups after they have been notified.
		_callbacks.clear();
		_groups.clear();
		
		// Signal any thread waiting for the operation completion
		synchronized (_lock) {
			// notifyAll must be called while holding the monitor of _lock.
			_lock.notifyAll();
		}
	}
	
	public void handleSuccess(final R result) {
		// Update the operation completion status
		synchronized (_lock) {
			// Only the first completion call wins.
			if (_done)
				return;
			
			_done = true;
			_success = true;
			// Stored so callbacks registered later through notify() still receive the result.
			_result = result;
		}
		
		// Call all registered callbacks then clear them
		for (AsyncCallback<R, E> callback : _callbacks) {
			callback.onSuccess(result);
			callback.onDone();
		}
		
		// Notify all registered groups
		for (AsyncFutureGroup group : _groups) {
			group.onDone(this);
		}
		
		_callbacks.clear();
		_groups.clear();
		
		// Signal any thread waiting for the operation completion
		synchronized (_lock) {
			_lock.notifyAll();
		}
	}
	
	public void handleFailure(final E error) {
		// Update the operation completion status
		synchronized (_lock) {
			if (_done)
				return;
			
			_done = true;
			_failure = true;
			// Stored so late callbacks registered through notify() receive the same error.
			_error = error;
		}
		
		// Call all registered callbacks then clear them
		for (AsyncCallback<R, E> callback : _callbacks) {
			callback.onFailure(error);
			callback.onDone();
		}
		
		// Notify all registered groups
		for (AsyncFutureGroup group : _groups) {
			group.onDone(this);
		}
		
		_callbacks.clear();
		_groups.clear();
		
		// Signal any thread waiting for the operation completion
		synchronized (_lock) {
			_lock.notifyAll();
		}
	}
	
}
