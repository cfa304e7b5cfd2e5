/*
 * Starts one Main before all tests, starts ten more example.Order processes, waits until john's
 * task list holds eleven tasks and keeps their ids in readyTasks. Each test that acts on a task
 * takes its own id through nextTask, so no two tests share a task, whatever their order. A
 * subscriber and a perspective listener, registered once, append every event to received, and
 * completed counts its "completed" entries so a test can wait for a rise. Checks that follow the
 * engine poll through await. Teardown stops Main and checks that the port and both entity manager
 * factories are released.
 */
package net.pelnono.bpm.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import net.pelnono.bpm.BPMEngine;
import net.pelnono.bpm.ServiceBinder;
import net.pelnono.bpm.example.bundled.BundledProvider;

import org.drools.KnowledgeBase;
import org.drools.event.process.DefaultProcessEventListener;
import org.drools.event.process.ProcessCompletedEvent;
import org.drools.event.process.ProcessEventListener;
import org.drools.definition.process.Node;
import org.eclipse.osbp.bpm.BlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.BPMOperation;
import org.eclipse.osbp.bpm.api.BPMTaskClientPerspectiveListener;
import org.eclipse.osbp.bpm.api.BPMTaskEventType;
import org.eclipse.osbp.bpm.api.BPMTaskSummary;
import org.eclipse.osbp.bpm.api.BPMTaskUserEvent;
import org.eclipse.osbp.bpm.api.IBPMTaskEventNotification;
import org.eclipse.osbp.bpm.api.IBlipBPMFunctionProvider;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;
import org.eclipse.osbp.system.monitoring.api.MonitoringServiceBinder;
import org.eclipse.osbp.ui.api.user.IUser;
import org.jbpm.workflow.core.Constraint;
import org.jbpm.workflow.core.node.HumanTaskNode;
import org.jbpm.workflow.core.node.Split;
import org.jbpm.workflow.core.node.WorkItemNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The jobs of the engine and the task client, run through the example's own setup: one engine with
 * the initial process and a few more order processes started at once.
 */
public class ExampleJobsTest {
	/**
	 * Users built by Main.user: JOHN and MARY act on tasks, while ADMINISTRATOR sees and exits
	 * them.
	 */
	private static final IUser JOHN = Main.user("john");
	private static final IUser MARY = Main.user("mary");
	private static final IUser ADMINISTRATOR = Main.user("Administrator");
	/**
	 * The loop in startExample starts PROCESSES - 1 = 10 orders, so the eleventh task awaited in
	 * john's list comes from what main.start started. Of the 11 ids, nextTask hands out 9 across
	 * the tests, so readyTasks.get(0) still finds a task whatever order the tests run in.
	 */
	private static final int PROCESSES = 11;

	private static Main main;
	private static List<Long> readyTasks;
	/**
	 * Filled by the listeners of startExample with entries such as "Claim 5 john", "open 5" or
	 * "completed"; copy-on-write, so tests can stream over it while callbacks add.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startExample() throws Exception {
		main = new Main();
		main.start();
		for (int i = 1; i < PROCESSES; i++) {
			main.engine.startProcess("example.Order");
		}
		// Up to 60 s: all eleven human tasks must reach john's list before their ids are taken.
		await(() -> main.taskClient.getUserTaskList(JOHN, false).size() == PROCESSES, 60);
		readyTasks = new ArrayList<>();
		for (BPMTaskSummary task : main.taskClient.getUserTaskList(JOHN, false)) {
			readyTasks.add(task.getId());
		}
		main.taskClient.subscribeTaskEventNotification(new IBPMTaskEventNotification() {
			@Override
			public void notifyTaskEvent(BPMTaskEventType type, BPMTaskUserEvent event) {
				received.add(type + " " + event.getTaskId() + " " + event.getUserId());
			}

			@Override
			public void notifyProcessCompletedEvent() {
				received.add("completed");
			}
		});
		main.taskClient.registerPerspectiveListener(new BPMTaskClientPerspectiveListener() {
			@Override
			public void openPerspective(BPMTaskSummary task) {
				received.add("open " + task.getId());
			}

			@Override
			public void closePerspective(BPMTaskSummary task) {
				received.add("close " + task.getId());
			}
		});
	}

	@AfterClass
	public static void stopExample() throws Exception {
		// The factories are read by reflection before stop, so that once stop has run the test can
		// still check that they were closed.
		List<EntityManagerFactory> factories = new ArrayList<>();
		for (String name : new String[] { "emf", "emfTask" }) {
			Field field = BPMEngine.class.getDeclaredField(name);
			field.setAccessible(true);
			factories.add((EntityManagerFactory) field.get(main.engine));
		}
		main.stop();
		// the engine's deactivate has stopped its task server and closed its entity manager
		// factories, so it can be activated again
		new ServerSocket(ServiceBinder.getBpmServerPort(), 0, InetAddress.getLoopbackAddress()).close();
		assertFalse(factories.get(0).isOpen() || factories.get(1).isOpen());
	}

	/**
	 * Hands out each ready id once; synchronized so that parallel runs never take the same id.
	 * remove(0) throws IndexOutOfBoundsException once all eleven ids are gone.
	 */
	private static synchronized long nextTask() {
		return readyTasks.remove(0);
	}

	/**
	 * Polls every 100 ms, at most seconds * 10 times, and leaves early once the condition holds.
	 * The final assertTrue evaluates it once more, so await(c, 20) fails only after about 20 s,
	 * and a condition that turns true on the last poll still passes.
	 */
	private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("condition not met in " + seconds + " s", condition.getAsBoolean());
	}

	/**
	 * Looks for the id in the list fetched with true as the flag; the tests read this as ownership
	 * after Claim, Release and Delegate, while the other lookups pass false.
	 */
	private static boolean owns(IUser user, long taskId) {
		return main.taskClient.getUserTaskList(user, true).stream().anyMatch(task -> task.getId() == taskId);
	}

	/**
	 * &= always evaluates the call, so every operation runs even after one fails, and the result
	 * is true only if all succeed: Claim true, Start false, Complete true gives false. MARY goes
	 * along as the alternate user with each operation, and Delegate hands the task to her.
	 */
	private static boolean operate(long taskId, IUser user, BPMOperation... operations) {
		boolean done = true;
		for (BPMOperation operation : operations) {
			done &= main.taskClient.operations(taskId, user, MARY, operation);
		}
		return done;
	}

	@Test
	public void startedProcessesHumanTaskReachesTheTaskListOfAGroupMember() {
		// Only peeks at readyTasks, so this task stays available for another test.
		BPMTaskSummary task = main.taskClient.getUserTask(readyTasks.get(0), JOHN);
		assertEquals("example.Order", main.taskClient.getProcessId(task));
		assertTrue(task.getProcessInstanceId() > 0 && task.getProcessSessionId() > 0);
		// Administrator's list must hold at least all eleven tasks.
		assertTrue(main.taskClient.getUserTaskList(ADMINISTRATOR, false).size() >= PROCESSES);
	}

	@Test
	public void registeredProcessCarriesWhatTheEnhancerAdds() throws Exception {
		// knowledgeBase is a private field of the engine, read by reflection to inspect the built
		// example.Order definition.
		Field field = main.engine.getClass().getDeclaredField("knowledgeBase");
		field.setAccessible(true);
		org.drools.definition.process.Process process = ((KnowledgeBase) field.get(main.engine)).getProcess("example.Order");
		List<String> constraints = new ArrayList<>();
		for (Node node : ((org.jbpm.workflow.core.WorkflowProcess) process).getNodes()) {
			if (node instanceof Split) {
				for (Constraint constraint : ((Split) node).getConstraints().values()) {
					constraints.add(constraint.getName() + " " + constraint.getDialect());
				}
			}
			if (node instanceof HumanTaskNode) {
				assertEquals("Users", ((WorkItemNode) node).getWork().getParameter("GroupId"));
				assertEquals("en-US", ((WorkItemNode) node).getWork().getParameter("Locale"));
			}
		}
		// The expected names equal the blip ids of the check gateway's outgoings in
		// OrderFunctionProvider; containsAll lets other splits add constraints.
		assertTrue(constraints.toString(), constraints.containsAll(Arrays.asList("open mvel", "cancelled mvel")));
	}

	@Test
	public void completedTaskRunsTheServiceTasksWithTheWorkloadAndCompletesTheProcess() throws Exception {
		long taskId = nextTask();
		BPMTaskSummary task = main.taskClient.getUserTask(taskId, JOHN);
		// prepare set this class name and the text "new order" in the process variables.
		assertEquals(OrderDto.class.getName(), main.taskClient.getWorkloadDtoFqn(task));
		assertEquals("new order", ((OrderDto) main.taskClient.getWorkloadDto(task)).getText());
		Object processInstance = main.engine.getProcessInstance(task);
		assertEquals(OrderDto.class.getName(), main.engine.getProcessVariables(processInstance).get("processWorkloadDtoFQN"));
		main.engine.setProcessMetadata(processInstance, "origin", "test");
		assertEquals("test", main.engine.getProcessMetadata(processInstance, "origin"));
		// The new workload goes to this task's process only: the next lines read another order,
		// which still has the text from prepare.
		main.taskClient.setWorkloadDto(task, new OrderDto("order " + taskId));
		BPMTaskSummary other = main.taskClient.getUserTask(readyTasks.get(0), JOHN);
		assertEquals("new order", ((OrderDto) main.taskClient.getWorkloadDto(other)).getText());
		// Counted before Complete, so awaitCompletion can wait for two more "completed" entries.
		long completedBefore = completed();
		// Captures what MonitoringServiceBinder's logback logger writes at INFO during the
		// operations; the appender is detached right after, so later logging stays out of
		// monitor.list.
		ListAppender<ILoggingEvent> monitor = new ListAppender<>();
		monitor.start();
		Logger monitorLogger = (Logger) LoggerFactory.getLogger(MonitoringServiceBinder.class);
		monitorLogger.setLevel(Level.INFO);
		monitorLogger.addAppender(monitor);
		// All four must report success; the assertion below shows that only the first Start and
		// the Complete write a monitor line, and Claim and the repeated Start write none.
		assertTrue(operate(taskId, JOHN, BPMOperation.Claim, BPMOperation.Start, BPMOperation.Start, BPMOperation.Complete));
		monitorLogger.detachAppender(monitor);
		assertEquals(Arrays.asList("monitor BPM/Engine/Approve/john STARTING [Start]",
				"monitor BPM/Engine/Approve/john INPROGRESS [Complete]"),
				monitor.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()));
		List<String> calls = Arrays.asList("record(OrderDto[order " + taskId + "])", "notify(OrderDto[order " + taskId + "])",
				"deliver(OrderDto[order " + taskId + "])");
		// record, set SYNC in the order process, is awaited first; notify and deliver run in the
		// Shipping subprocess.
		await(() -> OrderLibrary.CALLS.contains(calls.get(0)), 20);
		// another order's process is read while this one runs its service tasks
		assertEquals("new order", ((OrderDto) main.taskClient.getWorkloadDto(main.taskClient.getUserTask(readyTasks.get(0), JOHN))).getText());
		// deliver sleeps 2 s against its 1-s timeout, yet its call must appear within 20 s.
		await(() -> OrderLibrary.CALLS.containsAll(calls), 20);
		awaitCompletion(completedBefore);
		// The subscriber reports the Start operation as Started, while Claim and Complete keep
		// their names; the perspective must have opened and closed for this task.
		assertTrue(received.containsAll(Arrays.asList("Claim " + taskId + " john", "Started " + taskId + " john",
				"Complete " + taskId + " john", "open " + taskId, "close " + taskId)));
		// Start on the completed task must still return true.
		assertTrue("a terminal task is skipped", operate(taskId, JOHN, BPMOperation.Start));
	}

	@Test
	public void claimStopAndReleaseHandTheTaskBackAndARefusedOperationFails() {
		long taskId = nextTask();
		// The refused Complete returns false and must not close a perspective for the task.
		assertFalse("mary has not started the task", operate(taskId, MARY, BPMOperation.Complete));
		assertFalse(received.contains("close " + taskId));
		operate(taskId, JOHN, BPMOperation.Claim);
		assertTrue(owns(JOHN, taskId));
		// After Stop and Release john no longer owns the task, while mary can still fetch it.
		operate(taskId, JOHN, BPMOperation.Start, BPMOperation.Stop, BPMOperation.Release);
		assertFalse(owns(JOHN, taskId));
		assertNotNull(main.taskClient.getUserTask(taskId, MARY));
	}

	@Test
	public void delegateHandsTheTaskToTheAlternateUser() throws Exception {
		long taskId = nextTask();
		operate(taskId, JOHN, BPMOperation.Claim);
		// Without an alternate user Delegate is refused; the private isInExecution, reached by
		// reflection, must then be false for Delegated and this id.
		assertFalse(main.taskClient.operations(taskId, JOHN, null, BPMOperation.Delegate));
		Method inExecution = main.taskClient.getClass().getDeclaredMethod("isInExecution", BPMTaskEventType.class, Long.class);
		inExecution.setAccessible(true);
		assertFalse((Boolean) inExecution.invoke(main.taskClient, BPMTaskEventType.Delegated, taskId));
		// With MARY passed as the alternate user by operate, the task moves from john to mary.
		operate(taskId, JOHN, BPMOperation.Delegate);
		assertTrue(owns(MARY, taskId));
		assertFalse(owns(JOHN, taskId));
	}

	@Test
	public void aProcessThatDoesNotBuildIsReportedWithItsResourceAndLeavesNothingBehind() throws Exception {
		Map<String, IBlipBPMStartInfo> bpmns = new HashMap<>();
		bpmns.put("example.Broken", new BlipBPMStartInfo("bpmn/Broken.bpmn2", null, null));
		bpmns.put("example.Calling", new BlipBPMStartInfo("bpmn/Calling.bpmn2", OrderDto.class.getName(), null));
		// The provider returns this same map, so the example.Printing entry put later is seen
		// without binding the provider again.
		IBlipBPMFunctionProvider provider = () -> bpmns;
		main.engine.bindBlipFunctionProvider(provider);
		try {
			main.engine.registerProcess("example.Broken");
			assertTrue(main.engine.processHasErrors());
			// The first builder error names the BPMN resource it came from.
			assertTrue(main.engine.getKnowledgeBuilderErrors().get(0).toString().startsWith("bpmn/Broken.bpmn2"));
			// its call activity names example.Printing, which no provider holds yet
			main.engine.registerProcess("example.Calling");
			assertTrue(main.engine.processHasErrors());
			// Broken's registration left at least one error, yet now there is exactly one, so
			// errors from an earlier registration do not stay in the list.
			assertEquals(1, main.engine.getKnowledgeBuilderErrors().size());
			// a script that uses java.lang.System
			bpmns.put("example.Printing", new BlipBPMStartInfo("bpmn/Printing.bpmn2", OrderDto.class.getName(), null));
			// while no user access service is bound, the enhancer's default permissions apply
			main.engine.unbindUserAccessService(main.userAccessService);
			try {
				main.engine.registerProcess("example.Calling");
			} finally {
				// Bound again in finally, so the remaining tests find the service even if
				// registration throws.
				main.engine.bindUserAccessService(main.userAccessService);
			}
			assertFalse(main.engine.getKnowledgeBuilderErrors().toString(), main.engine.processHasErrors());
			long completedBefore = completed();
			main.engine.startProcess("example.Calling");
			// At least two completions: Calling and the Printing process it calls.
			await(() -> completed() >= completedBefore + 2, 40);
		} finally {
			// Unbound even when an assertion fails.
			main.engine.unbindBlipFunctionProvider(provider);
		}
	}

	@Test
	public void failAndExitEndTheTaskAndUnsubscribedListenersHearNothingMore() throws Exception {
		// Two tasks: one that john fails, and one that the administrator exits without a claim.
		long failed = nextTask();
		long exited = nextTask();
		List<String> claims = new ArrayList<>();
		IBPMTaskEventNotification claimsOnly = new IBPMTaskEventNotification() {
			@Override
			public void notifyTaskEvent(BPMTaskEventType type, BPMTaskUserEvent event) {
				claims.add(type + " " + event.getTaskId());
			}

			@Override
			public void notifyProcessCompletedEvent() {
				claims.add("completed");
			}
		};
		// Subscribed for Claim events only and unsubscribed before Fail and Exit; the Start in
		// between is filtered out, so claims ends as just the one Claim.
		main.taskClient.subscribeTaskEventNotification(BPMTaskEventType.Claim, claimsOnly);
		operate(failed, JOHN, BPMOperation.Claim, BPMOperation.Start);
		main.taskClient.unsubscribeTaskEventNotification(claimsOnly);
		long completedBefore = completed();
		operate(failed, JOHN, BPMOperation.Fail);
		// After Fail the order still runs on to two completions.
		awaitCompletion(completedBefore);
		operate(exited, ADMINISTRATOR, BPMOperation.Exit);
		assertEquals(Arrays.asList("Claim " + failed), claims);
		// The failed task leaves john's list, and the exited one can no longer be fetched.
		assertFalse(main.taskClient.getUserTaskList(JOHN, false).stream().anyMatch(task -> task.getId() == failed));
		assertNull(main.taskClient.getUserTask(exited, JOHN));
	}

	@Test
	public void suspendClosesAndResumeOpensThePerspective() {
		long taskId = nextTask();
		List<String> seen = new ArrayList<>();
		BPMTaskClientPerspectiveListener unregistered = new BPMTaskClientPerspectiveListener() {
			@Override
			public void openPerspective(BPMTaskSummary task) {
				seen.add("open");
			}

			@Override
			public void closePerspective(BPMTaskSummary task) {
				seen.add("close");
			}
		};
		// Unregistered before Resume, so seen holds only the close from Suspend.
		main.taskClient.registerPerspectiveListener(unregistered);
		operate(taskId, JOHN, BPMOperation.Claim, BPMOperation.Suspend);
		assertTrue(received.contains("close " + taskId));
		main.taskClient.unregisterPerspectiveListener(unregistered);
		operate(taskId, JOHN, BPMOperation.Resume);
		assertTrue(received.contains("open " + taskId));
		assertEquals(Arrays.asList("close"), seen);
		// Suspend and Resume keep john's claim.
		assertTrue(owns(JOHN, taskId));
	}

	@Test
	public void skippedTaskLeavesTheListsAndTheProcessGoesOnTellingTheEngineListenersWhileAdded() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		ProcessEventListener listener = new DefaultProcessEventListener() {
			@Override
			public void afterProcessCompleted(ProcessCompletedEvent event) {
				heard.add(event.getProcessInstance().getProcessId());
			}
		};
		main.engine.addProcessEventListener(listener);
		for (int i = 0; i < 2; i++) {
			long taskId = nextTask();
			long completedBefore = completed();
			operate(taskId, JOHN, BPMOperation.Skip);
			// A skipped task can no longer be fetched.
			assertNull(main.taskClient.getUserTask(taskId, JOHN));
			awaitCompletion(completedBefore);
			// Removed at the end of the first pass, so only the first skip's completions are
			// heard: Shipping finishes before the Order that called it, which gives the asserted
			// order.
			main.engine.removeProcessEventListener(listener);
		}
		assertEquals(Arrays.asList("example.Shipping", "example.Order"), heard);
	}

	@Test
	public void resourceNameOfAProviderNamesItsBundle() throws Exception {
		// BundledProvider's class file, copied from the test class path into a jar built in
		// memory.
		String path = BundledProvider.class.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The OSGi manifest makes the jar a bundle named example.provider that imports the two
		// platform packages the provider uses.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "example.provider");
		manifest.getMainAttributes().putValue(Constants.IMPORT_PACKAGE, "org.eclipse.osbp.bpm,org.eclipse.osbp.bpm.api");
		// try-with-resources closes in and then jar; closing the jar writes the archive's end, so
		// bytes hold a whole jar when it is installed below.
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest); InputStream in = getClass().getResourceAsStream("/" + path)) {
			jar.putNextEntry(new JarEntry(path));
			in.transferTo(jar);
		}
		Bundle bundle = main.framework.getBundleContext().installBundle("example.provider", new ByteArrayInputStream(bytes.toByteArray()));
		// Loaded through the bundle, not the test's class loader, so the provider belongs to
		// example.provider; the expected name joins that symbolic name and the BPMN path.
		IBlipBPMFunctionProvider provider = (IBlipBPMFunctionProvider) bundle.loadClass(BundledProvider.class.getName())
				.getDeclaredConstructor().newInstance();
		main.engine.bindBlipFunctionProvider(provider);
		try {
			assertEquals("platform:/plugin/example.provider/bpmn/Bundled.bpmn2", main.engine.getResourceName("bundled.Process"));
		} finally {
			main.engine.unbindBlipFunctionProvider(provider);
		}
		// With the provider unbound, the process id resolves to null.
		assertNull(main.engine.getResourceName("bundled.Process"));
	}

	/** Waits until a process and its subprocess have told the subscriber that they completed. */
	private static void awaitCompletion(long completedBefore) throws InterruptedException {
		// With 4 completions counted before, this waits up to 20 s for 6.
		await(() -> received.stream().filter("completed"::equals).count() >= completedBefore + 2, 20);
	}

	private static long completed() {
		// Taken before an action, so the test can wait for a rise.
		return received.stream().filter("completed"::equals).count();
	}

	@Test
	public void cancelSignalEndsTheOrderWaitingForApproval() throws Exception {
		long taskId = nextTask();
		long completedBefore = completed();
		// The Cancel signal goes to this task's process instance while the instance waits at the
		// approval.
		main.engine.signalEvent("Cancel", "by test", main.taskClient.getUserTask(taskId, JOHN).getProcessInstanceId());
		// Equality, not >=: only the cancelled order completes, unlike the two completions an
		// approval yields.
		await(() -> completed() == completedBefore + 1, 20);
		assertNull(main.taskClient.getUserTask(taskId, JOHN));
	}

	@Test
	public void usersAndGroupsFollowTheUserAccessService() {
		assertTrue(main.engine.getUsers().containsAll(Arrays.asList("john", "mary", "Administrator")));
		assertTrue(main.engine.getGroups().containsAll(Arrays.asList("Users", "SalesTeam", "Administrators")));
		// Roles set on the user access service show up in the engine's users without binding the
		// service again.
		main.userAccessService.setUserRoles("peter", Arrays.asList("Users"));
		assertTrue(main.engine.getUsers().contains("peter"));
	}

	@Test
	public void transactionsCommitAndRollBack() {
		assertTrue(main.engine.commitTransaction(main.engine.beginTransaction()));
		assertTrue(main.engine.rollbackTransaction(main.engine.beginTransaction()));
		// A null transaction cannot be committed and gives false.
		assertFalse(main.engine.commitTransaction(null));
	}

	@Test
	public void engineLogIsWrittenBesideTheLogbackFile() {
		// Switching the logger on and off again must leave the log file at
		// target/log/bpmEngine.log.
		main.engine.setLoggerUsed(true);
		main.engine.setLoggerUsed(false);
		assertTrue(new File("target/log/bpmEngine.log").exists());
	}
}
