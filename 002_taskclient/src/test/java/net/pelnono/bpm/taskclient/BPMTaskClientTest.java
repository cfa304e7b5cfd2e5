/*
 * Checks how BPMTaskClient holds back task events while an operation on the same task is in
 * execution, calling its private methods by reflection. addInExecution and removeInExecution mark
 * an operation's start and end. An event belonging to a running operation on its task is kept and
 * delivered when that operation ends, while other events pass at once. The second test marks
 * operations and sends events on two threads at the same time.
 */
package net.pelnono.bpm.taskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osbp.bpm.api.BPMOperation;
import org.eclipse.osbp.bpm.api.BPMTaskEventType;
import org.eclipse.osbp.bpm.api.BPMTaskUserEvent;
import org.eclipse.osbp.bpm.api.IBPMTaskEventNotification;
import org.junit.Test;

/** Which running operation holds back which task event, and when it is delivered. */
public class BPMTaskClientTest {
	private final BPMTaskClient client = new BPMTaskClient();
	private final List<String> delivered = new ArrayList<>();

	/**
	 * Invokes the first declared method with this name and argument count, made accessible even if
	 * private.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : BPMTaskClient.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(client, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void eventsOfATaskWaitForTheOperationTheyBelongTo() throws Exception {
		// The connected flag is set directly, with no server behind the client.
		client.isConnected = true;
		client.subscribeTaskEventNotification(new IBPMTaskEventNotification() {
			@Override
			public void notifyTaskEvent(BPMTaskEventType type, BPMTaskUserEvent event) {
				delivered.add(type + " " + event.getTaskId());
			}

			@Override
			public void notifyProcessCompletedEvent() {
				delivered.add("completed");
			}
		});
		// Task 42 has Skip and Activate in execution. Skipped and Release for it are held back,
		// Started is not, and Skipped for task 7 passes because nothing runs on 7.
		call("addInExecution", BPMOperation.Skip, 42L);
		call("addInExecution", BPMOperation.Activate, 42L);
		call("notifySubscribers", BPMTaskEventType.Skipped, new BPMTaskUserEvent(42, "john", 1));
		call("notifySubscribers", BPMTaskEventType.Release, new BPMTaskUserEvent(42, "john", 1));
		call("notifySubscribers", BPMTaskEventType.Started, new BPMTaskUserEvent(42, "john", 1));
		call("notifySubscribers", BPMTaskEventType.Skipped, new BPMTaskUserEvent(7, "john", 1));
		assertEquals(Arrays.asList("Started 42", "Skipped 7"), delivered);

		delivered.clear();
		// Ending Activate delivers the held Release, so here Release belongs to Activate.
		call("removeInExecution", BPMOperation.Activate, 42L);
		assertEquals(Arrays.asList("Release 42"), delivered);
		call("removeInExecution", BPMOperation.Skip, 42L);
		// Ending Skip delivers the held Skipped; notifySubscribers with no arguments then sends
		// the process-completed notice.
		call("notifySubscribers");
		assertEquals(Arrays.asList("Release 42", "Skipped 42", "completed"), delivered);
	}

	@Test
	public void eventsOfAnotherThreadAreNeitherLostNorHeldBackWhileOperationsRun() throws Exception {
		client.isConnected = true;
		List<Object> heard = new CopyOnWriteArrayList<>();
		// This subscriber hears Claim events only.
		client.subscribeTaskEventNotification(BPMTaskEventType.Claim, new IBPMTaskEventNotification() {
			@Override
			public void notifyTaskEvent(BPMTaskEventType type, BPMTaskUserEvent event) {
				heard.add(event);
			}

			@Override
			public void notifyProcessCompletedEvent() {
			}
		});
		// This thread marks Claim on task 42 and ends it 20000 times, while the test thread keeps
		// sending Claim events for that task.
		Thread operations = new Thread(() -> {
			try {
				for (int i = 0; i < 20000; i++) {
					call("addInExecution", BPMOperation.Claim, 42L);
					call("removeInExecution", BPMOperation.Claim, 42L);
				}
			} catch (Exception e) {
				heard.add(e);
			}
		});
		operations.start();
		int sent = 0;
		while (operations.isAlive()) {
			call("notifySubscribers", BPMTaskEventType.Claim, new BPMTaskUserEvent(42, "john", 1));
			sent++;
		}
		// Each Claim sent must arrive exactly once, whether it was held or not, no exception may
		// have been caught, and once the other thread ends nothing is left in execution.
		assertEquals(sent, heard.stream().filter(BPMTaskUserEvent.class::isInstance).count());
		assertEquals(sent, heard.size());
		assertFalse((Boolean) call("isInExecution", BPMTaskEventType.Claim, 42L));
	}
}

