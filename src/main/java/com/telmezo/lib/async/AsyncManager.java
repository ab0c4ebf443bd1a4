package com.telmezo.lib.async;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs background work off the main thread, on a small pool of daemon threads. Tasks wait in
 * submission order when every thread is busy; idle threads end after a while.
 */
public class AsyncManager implements Executor {

	private static final Logger logger = LoggerFactory.getLogger(AsyncManager.class);
	
	private final ThreadPoolExecutor _executor;
	
	public AsyncManager() {
		// The queue has no bound, so execute never rejects a task
		_executor = new ThreadPoolExecutor(2, 2, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new BackgroundThreadFactory());
		_executor.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Run the task on a background thread. An exception thrown by the task is logged; it does not
	 * reach the caller, so the task must report its own failures (e.g. to a callback).
	 */
	@Override
	public void execute(final Runnable task) {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch(RuntimeException e) {
					logger.error("Uncaught error in background task: " + e.getMessage(), e);
				}
			}
		});
	}
	
	private static final class BackgroundThreadFactory implements ThreadFactory {
		
		private final AtomicInteger _count = new AtomicInteger(0);
		
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "AsyncManager-" + _count.incrementAndGet());
			// Background work never keeps the process alive
			thread.setDaemon(true);
			return thread;
		}
	}
	
}
