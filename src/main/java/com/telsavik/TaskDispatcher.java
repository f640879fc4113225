/*
 * Gives the program one shared pool for background work: callers fetch the static WorkerPool and
 * submit Runnables, and ensurePool builds the executor on first use and again after it has been
 * shut down. With a core size of 1 and an unbounded queue, extra tasks wait in the queue rather
 * than start new threads, so they run one at a time in submission order.
 */
package com.telsavik;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskDispatcher
{

	private static WorkerPool executor = new WorkerPool(1, 5, 5000L);

	public static WorkerPool getExecutor()
	{
		return executor;
	}

	public static class WorkerPool
	{
		private ThreadPoolExecutor pool;
		private final int corePoolSize;
		private final int maxPoolSize;
		private final long keepAliveMs;

		public WorkerPool(int coreSize, int maxSize, long keepAliveMs)
		{
			corePoolSize = coreSize;
			maxPoolSize = maxSize;
			this.keepAliveMs = keepAliveMs;
		}

		private synchronized void ensurePool()
		{
			if (pool == null || pool.isShutdown())
			{
				TimeUnit milliseconds = TimeUnit.MILLISECONDS;
				LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
				ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
				ThreadPoolExecutor.DiscardPolicy discardPolicy = new ThreadPoolExecutor.DiscardPolicy();
				pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMs, milliseconds, linkedBlockingQueue,
						defaultThreadFactory, discardPolicy);
			}
		}

		public void clearQueue()
		{
			if (pool != null && !pool.isShutdown())
			{
				// Only waiting tasks are dropped; a task that is already running continues.
				pool.getQueue().clear();
			}
		}

		public void execute(Runnable cmd)
		{
			ensurePool();
			pool.execute(cmd);
		}
	}
}
