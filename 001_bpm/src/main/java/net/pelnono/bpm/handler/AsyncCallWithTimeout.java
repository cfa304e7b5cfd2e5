package net.pelnono.bpm.handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncCallWithTimeout {
	/*
	 * a run and a completed runnable need to get started
	 * timeoutInSeconds gives the time, until the completed runnable get started
	 */
	public static final void run(Runnable serviceRunnable, int timeoutInSeconds, Runnable completedRunnable) {
		call(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				serviceRunnable.run();
				return null;
			}
		}, timeoutInSeconds, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				completedRunnable.run();
				return null;
			}
		});
	}
	
	/*
	 * a run and a completed runnable need to get started
	 * timeoutInSeconds gives the time, until the completed runnable get started
	 */
	protected static final <T> T call(Callable<T> serviceCallable, int timeoutInSeconds, Callable<T> completedCallable) {
		// A fresh single-thread executor per call runs the service callable; the completed one runs
		// on the calling thread once the service one has ended or timed out.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		T result = null;
		try {
			Future<T> future = executor.submit(serviceCallable);
			// Timeouts and service failures are only printed, so the completed callable still runs
			// afterwards.
			result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
		} catch (TimeoutException ex) {
			System.out.println("CallableHelper - TimeoutException!");
			// handle the timeout
		} catch (InterruptedException e) {
			// handle the interrupts
			e.printStackTrace();
		} catch (ExecutionException e) {
			// handle other exceptions
			e.printStackTrace();
		}
		try {
			// This value replaces the service result; if the completed callable fails, the service
			// result (or null) is returned.
			result = completedCallable.call();
		} catch (Exception e1) {
			// handle other exceptions
			e1.printStackTrace();
		} finally {
			// shutdown lets a timed-out service callable run to its end.
			executor.shutdown();
			executor = null;
		}
		return result;
	}
}
