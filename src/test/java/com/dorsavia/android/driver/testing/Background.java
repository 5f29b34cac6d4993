package com.dorsavia.android.driver.testing;

import java.util.concurrent.ThreadPoolExecutor;

import android.os.AsyncTask;

/**
 * The app's background tasks (AsyncTask's pool) started by a test. A task still running after the
 * test would call a manager's getInstance after AppTest forgot it, making it again from the old
 * Application (e.g. a driver still signed in): AppTest calls settle() after each test.
 */
public final class Background {

	private Background() {
	}

	/** Runs the main looper until no background task is queued or running, twice in a row. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = { 0 };
		Driver.waitFor("background tasks", () -> {
			quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
			return quiet[0] > 2;
		});
	}
}
