/*
 * Hands each Runnable to one shared cached thread pool, which reuses idle threads and starts new
 * ones as needed.
 */
package com.minonix.iportal.service.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work off the main thread. */
public class AsyncUtil {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
