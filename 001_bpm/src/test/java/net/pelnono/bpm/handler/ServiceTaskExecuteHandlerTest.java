/*
 * Drives ServiceTaskExecuteHandler with hand-made work items and a Proxy work item manager that
 * records each completion by work item id, then checks the protocol lines and the results handed
 * back. The last test checks AsyncCallWithTimeout: once the timeout passes, the completion
 * callback supplies the result while the slow call keeps running.
 */
package net.pelnono.bpm.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.drools.process.instance.impl.WorkItemImpl;
import org.drools.runtime.process.WorkItemManager;
import org.eclipse.osbp.bpm.BPMServiceTask;
import org.eclipse.osbp.bpm.api.ServiceExecutionMode;
import org.eclipse.osbp.bpm.api.ServiceImplementation;
import org.junit.Test;

public class ServiceTaskExecuteHandlerTest {

	@Test
	public void aLibraryThatCanNotBeCalledIsProtocolledAndItsWorkItemCompletedWithoutResult() {
		// Two libraries that cannot be called: a class that does not exist, and String, which has
		// no record method. The exception's class name ends the protocol line.
		for (String[] library : new String[][] { { "no.such.Library", "ClassNotFoundException" },
				{ String.class.getName(), "NoSuchMethodException" } }) {
			BlipBPMProcessProtocolCache cache = new BlipBPMProcessProtocolCache();
			// Each case gets a fresh cache, null as the first argument, and a synchronous
			// function-library task that calls record.
			ServiceTaskExecuteHandler handler = new ServiceTaskExecuteHandler(null, cache, getClass().getClassLoader(),
					new BPMServiceTask("Record", "Record", null, null, ServiceImplementation.FUNCTION_LIBRARY,
							ServiceExecutionMode.SYNC, 0, library[0], "record"));
			WorkItemImpl workItem = new WorkItemImpl();
			workItem.setId(3);
			workItem.setProcessInstanceId(9);
			Map<Object, Object> completed = new HashMap<>();
			handler.executeWorkItem(workItem, manager(completed));
			// The failure still completes the work item exactly once, with a Result entry whose
			// value is null.
			assertEquals(Arrays.asList(3L), Arrays.asList(completed.keySet().toArray()));
			assertTrue(((Map<?, ?>) completed.get(3L)).containsKey("Result"));
			assertEquals(null, ((Map<?, ?>) completed.get(3L)).get("Result"));
			// The line lands in the protocol of process instance 9 and shows task, implementation,
			// mode, the call with its argument (null here, as no DTO is set) and the exception.
			assertTrue(cache.getProtocol(9L).values().stream().anyMatch(line -> line.startsWith(
					"#9: Record-Task FunctionLibrary SYNC " + library[0] + ".record(null) --> java.lang." + library[1])));
		}
	}

	@Test
	public void workItemsOfTwoInstancesWriteTheirOwnProtocolsAndHandBackTheirWorkload() {
		BlipBPMProcessProtocolCache cache = new BlipBPMProcessProtocolCache();
		// String.valueOf applied to the workload text returns that same text, so Result equals the
		// DTO.
		ServiceTaskExecuteHandler handler = new ServiceTaskExecuteHandler(null, cache, getClass().getClassLoader(),
				new BPMServiceTask("Record", "Record", null, null, ServiceImplementation.FUNCTION_LIBRARY,
						ServiceExecutionMode.SYNC, 0, String.class.getName(), "valueOf"));
		Map<Object, Object> completed = new HashMap<>();
		// Both instances share one handler and one cache; each work item id equals its instance
		// id, so completions can be looked up by instance.
		for (long instance = 1; instance <= 2; instance++) {
			WorkItemImpl workItem = new WorkItemImpl();
			workItem.setId(instance);
			workItem.setProcessInstanceId(instance);
			workItem.setParameter("processWorkloadDto", "dto " + instance);
			handler.executeWorkItem(workItem, manager(completed));
		}
		for (long instance = 1; instance <= 2; instance++) {
			// Each protocol holds only its own instance id, so the two instances stay apart.
			assertEquals(Collections.singleton(instance), cache.getProtocol(instance).getProcessIds());
			assertEquals("dto " + instance, ((Map<?, ?>) completed.get(instance)).get("processWorkloadDto"));
			assertEquals("dto " + instance, ((Map<?, ?>) completed.get(instance)).get("Result"));
		}
	}

	private static WorkItemManager manager(Map<Object, Object> completed) {
		// Every call on this manager puts its second argument under its first;
		// completeWorkItem(id, results) thus files the results by work item id.
		return (WorkItemManager) Proxy.newProxyInstance(WorkItemManager.class.getClassLoader(),
				new Class<?>[] { WorkItemManager.class }, (proxy, method, args) -> completed.put(args[0], args[1]));
	}

	@Test
	public void completionRunsAfterATimedOutCallAndItsResultWins() throws InterruptedException {
		List<String> calls = new CopyOnWriteArrayList<>();
		// The call sleeps 2 s against a 1 s timeout, so the completion runs and its value is
		// returned.
		String result = AsyncCallWithTimeout.call(() -> {
			Thread.sleep(2000);
			calls.add("service");
			return "service";
		}, 1, () -> {
			calls.add("completed");
			return "completed";
		});
		assertEquals("completed", result);
		// the completion does not wait for the timed-out call, which still runs to its end
		assertEquals(Arrays.asList("completed"), calls);
		// Waiting 1.5 s more, about 2.5 s in all, lets the abandoned call finish and add its entry
		// after the completion's.
		Thread.sleep(1500);
		assertEquals(Arrays.asList("completed", "service"), calls);
	}
}
