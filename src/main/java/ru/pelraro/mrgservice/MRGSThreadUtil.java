/*
 * Runs tasks on the main thread, on a fixed pool sized to the processor count, or on one shared
 * single-thread executor. initThreadPool creates the pool lazily under the class lock.
 * invokeInBackground calls it and submits a task only while the 25-slot queue has room.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MRGSThreadUtil {

    public static void invokeInUiThread(final Runnable r) {
        // Creates a new Handler on the main Looper for each call; the runnable runs later on the
        // UI thread, not inline.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(r);
    }
    
	private static final String LOG_PREFIX = "[ThreadPool] ";
	private static ThreadPoolExecutor mExecutor = null;
	private static Executor mBackgroundExecutor = null;
	
	private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
	/**
	 * Core and maximum sizes are equal, so the pool never grows past the core count, and the
	 * keep-alive time applies to no thread.
	 */
	private static final int POOL_MAX_SIZE = POOL_CORE_SIZE;
	private static final int POOL_ALIVE_TIME_SEC = 5;

    static synchronized boolean initThreadPool() {
		if (mExecutor != null) {
			return true;
		}
		
		try {
            mExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE, POOL_ALIVE_TIME_SEC,
					TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(25));
		} catch (Throwable e) {
            MRGSLog.error(LOG_PREFIX + "Thread pool Init failed", e);
			return false;
		}
		
		return true;
	}
	
	public static synchronized Executor getExecutor() {
		if (mBackgroundExecutor == null) {
			// Separate from the pool: tasks given to it run one at a time, in submission order.
			mBackgroundExecutor = Executors.newSingleThreadExecutor();
		}
		
		return mBackgroundExecutor;
	}

	public static synchronized void invokeInBackground(final Runnable r) {
        // Example: with 4 processors, 4 busy threads and 25 queued tasks, the next call finds no
        // capacity, and its runnable is dropped with an error log.
        if (initThreadPool() && mExecutor.getQueue().remainingCapacity() > 0) {
			mExecutor.execute(r);
			MRGSLog.v(String.format(LOG_PREFIX
                    + "Current size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
					mExecutor.getPoolSize(), mExecutor.getActiveCount(), mExecutor.getQueue().remainingCapacity()));
		} else {
            MRGSLog.error(LOG_PREFIX + "Thread pool blocking queue is full. Something went wrong...");
		}
	}
}
