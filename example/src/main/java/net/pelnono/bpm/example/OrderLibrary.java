package net.pelnono.bpm.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The function library of the example's service tasks; each call is printed and recorded. */
public class OrderLibrary {
	/**
	 * The test polls this list while engine tasks append to it.
	 */
	public static final List<String> CALLS = new CopyOnWriteArrayList<>();

	public static Object record(Object workloadDto) {
		return ran("record", workloadDto);
	}

	public static Object notify(Object workloadDto) {
		return ran("notify", workloadDto);
	}

	/** Outlasts the timeout of its ASYNCHRON task. */
	public static Object deliver(Object workloadDto) throws InterruptedException {
		// 2000 ms, against the 1 s timeout of the Deliver task.
		Thread.sleep(2000);
		return ran("deliver", workloadDto);
	}

	private static Object ran(String method, Object workloadDto) {
		// For example "notify(OrderDto[order 5])", both printed and returned as the result.
		String call = method + "(" + workloadDto + ")";
		System.out.println("OrderLibrary." + call);
		CALLS.add(call);
		return call;
	}
}
