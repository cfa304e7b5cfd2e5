/*
 * Lets users act on jBPM human tasks over a MINA task-client connection and passes the engine's
 * task and process events on to subscribers. Activation starts a background thread that registers
 * listeners with the engine. The connection to the task server opens lazily, when operations,
 * getUserTask or getUserTaskList is first called. Each operation marks its operation and task id
 * in inExecutionMap before the request is sent, and any engine event for that task and matching
 * operation is queued until the wait ends. Process instances fetched from the engine are cached
 * until an operation clears them, and the workload accessors read and write process variables
 * through that cache.
 */
package net.pelnono.bpm.taskclient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelnono.bpm.ServiceBinder;

import org.drools.SystemEventListenerFactory;
import org.drools.event.process.ProcessCompletedEvent;
import org.drools.event.process.ProcessEventListener;
import org.drools.event.process.ProcessNodeLeftEvent;
import org.drools.event.process.ProcessNodeTriggeredEvent;
import org.drools.event.process.ProcessStartedEvent;
import org.drools.event.process.ProcessVariableChangedEvent;
import org.eclipse.osbp.bpm.api.BPMOperation;
import org.eclipse.osbp.bpm.api.BPMServiceBinder;
import org.eclipse.osbp.bpm.api.BPMTaskClientPerspectiveListener;
import org.eclipse.osbp.bpm.api.BPMTaskEventType;
import org.eclipse.osbp.bpm.api.BPMTaskSummary;
import org.eclipse.osbp.bpm.api.BPMTaskUserEvent;
import org.eclipse.osbp.bpm.api.IBPMEngine;
import org.eclipse.osbp.bpm.api.IBPMTaskClient;
import org.eclipse.osbp.bpm.api.IBPMTaskEventNotification;
import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.utils.vaadin.OurNotification;
import org.jbpm.task.I18NText;
import org.jbpm.task.Status;
import org.jbpm.task.Task;
import org.jbpm.task.event.TaskEventListener;
import org.jbpm.task.event.entity.TaskUserEvent;
import org.jbpm.task.query.TaskSummary;
import org.jbpm.task.service.FaultData;
import org.jbpm.task.service.PermissionDeniedException;
import org.jbpm.task.service.TaskClient;
import org.jbpm.task.service.mina.MinaTaskClientConnector;
import org.jbpm.task.service.mina.MinaTaskClientHandler;
import org.jbpm.task.service.responsehandlers.BlockingGetTaskResponseHandler;
import org.jbpm.task.service.responsehandlers.BlockingTaskOperationResponseHandler;
import org.jbpm.task.service.responsehandlers.BlockingTaskSummaryResponseHandler;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the IBPMTaskClient service; Declarative Services calls the protected activate and
 * deactivate methods by their default names.
 */
@Component(service = IBPMTaskClient.class)
public class BPMTaskClient implements IBPMTaskClient {

	private static Logger LOGGER = LoggerFactory.getLogger(BPMTaskClient.class);

	/**
	 * All three are built once in the constructor; the network connection is opened later by
	 * connect().
	 */
	private TaskClient taskClient;
	private MinaTaskClientHandler minaHandler;
	private MinaTaskClientConnector minaConnector;

	/**
	 * Set only by connect(). It gates subscriptions, perspective registration and the disconnect
	 * in deactivate, so subscribing before any call has connected has no effect.
	 */
	boolean isConnected = false;

	private TaskEventListener taskEventListener;
	private ProcessEventListener processEventListener;

	/**
	 * Subscribers per task event type; a type's list is created when its first subscriber arrives
	 * and is only touched inside synchronized methods.
	 */
	private EnumMap<BPMTaskEventType, List<IBPMTaskEventNotification>> taskNotificationMap = new EnumMap<>(
			BPMTaskEventType.class);

	/**
	 * Subscribers told about every process completion the engine reports.
	 */
	private List<IBPMTaskEventNotification> completedNotificationList = new ArrayList<>();

	/**
	 * For each operation, the task ids it is running now, mapped to null while nothing is queued
	 * or to the events postponed for that task.
	 */
	private EnumMap<BPMOperation, Map<Long, List<PostponeNotification>>> inExecutionMap = new EnumMap<>(
			BPMOperation.class);

	/**
	 * Static, so it is shared by every instance; the copy-on-write list lets the perspective loops
	 * iterate while listeners are added or removed.
	 */
	private static List<BPMTaskClientPerspectiveListener> perspectiveListener = new CopyOnWriteArrayList<>();

	private BPMPropertyUtilsBean propertyUtilsBean = new BPMPropertyUtilsBean();
	/**
	 * Process instances keyed by process instance id, filled by getProcessInstance.
	 */
	private Map<Long, Object> processInstanceObjects = new HashMap<>();

	/**
	 * The connector gets a random UUID as its name; no connection is made here.
	 */
	public BPMTaskClient() {
		minaHandler = new MinaTaskClientHandler(SystemEventListenerFactory.getSystemEventListener());
		minaConnector = new MinaTaskClientConnector(UUID.randomUUID().toString(), minaHandler);
		taskClient = new TaskClient(minaConnector);
	}

	/**
	 * Listeners leave the engine only if it is still bound, and any failure to disconnect is
	 * ignored.
	 */
	protected void deactivate(ComponentContext context) {
		LOGGER.debug("deactivate");
		IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
		if (bpmEngine != null) {
			bpmEngine.removeTaskEventListener(taskEventListener);
			bpmEngine.removeProcessEventListener(processEventListener);
		}
		if (isConnected) {
			try {
				taskClient.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The setup runs on its own thread so that activation returns at once while the configuration
	 * service may still be missing.
	 */
	protected void activate(ComponentContext context) {
		LOGGER.debug("activate");
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				LOGGER.info("BPMTaskclient launched initializer ...");
				try {
					// Polls every 10 seconds while the configuration service is missing and an
					// engine is bound; once the engine is unbound, the loop ends at once.
					while (ConfigurationServiceBinder.getConfigurationService() == null
							&& BPMServiceBinder.getBpmEngine() != null) {
						LOGGER.info("BPMTaskclient initializer waiting for configurationService ...");
						Thread.sleep(10000);
					}

					String serverIp = ServiceBinder.getBpmServerIp();
					// Without a server IP, no listeners are created or registered, so no engine
					// events reach subscribers.
					if (serverIp == null || serverIp.isEmpty()) {
						LOGGER.info("Activation of BPMTaskClient aborted! BMP Server IP is not configured!");
						return;
					}

					// Each callback maps the jBPM event to its BPMTaskEventType and copies its ids
					// into a BPMTaskUserEvent before notifying.
					taskEventListener = new TaskEventListener() {

						@Override
						public void taskCreated(TaskUserEvent event) {
							LOGGER.debug("received taskCreated event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Create, toBPMEvent(event));
						}

						@Override
						public void taskClaimed(TaskUserEvent event) {
							LOGGER.debug("received taskClaimed event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Claim, toBPMEvent(event));
						}

						@Override
						public void taskCompleted(TaskUserEvent event) {
							LOGGER.debug("received taskCompleted event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Complete, toBPMEvent(event));
						}

						@Override
						public void taskFailed(TaskUserEvent event) {
							LOGGER.debug("received taskFailed event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Fail, toBPMEvent(event));
						}

						@Override
						public void taskForwarded(TaskUserEvent event) {
							LOGGER.debug("received taskForwarded event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Forward, toBPMEvent(event));
						}

						@Override
						public void taskReleased(TaskUserEvent event) {
							LOGGER.debug("received taskReleased event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Release, toBPMEvent(event));
						}

						@Override
						public void taskSkipped(TaskUserEvent event) {
							LOGGER.debug("received taskSkipped event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Skipped, toBPMEvent(event));
						}

						@Override
						public void taskStarted(TaskUserEvent event) {
							LOGGER.debug("received taskStarted event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Started, toBPMEvent(event));
						}

						@Override
						public void taskStopped(TaskUserEvent event) {
							LOGGER.debug("received taskStopped event from bpmEngine");
							notifySubscribers(BPMTaskEventType.Stop, toBPMEvent(event));
						}
					};

					// Of all these callbacks, only afterProcessCompleted does anything.
					processEventListener = new ProcessEventListener() {

						@Override
						public void beforeVariableChanged(ProcessVariableChangedEvent event) {
						}

						@Override
						public void beforeProcessStarted(ProcessStartedEvent event) {
						}

						@Override
						public void beforeProcessCompleted(ProcessCompletedEvent event) {
						}

						@Override
						public void beforeNodeTriggered(ProcessNodeTriggeredEvent event) {
						}

						@Override
						public void beforeNodeLeft(ProcessNodeLeftEvent event) {
						}

						@Override
						public void afterVariableChanged(ProcessVariableChangedEvent event) {
						}

						@Override
						public void afterProcessStarted(ProcessStartedEvent event) {
						}

						@Override
						public void afterProcessCompleted(ProcessCompletedEvent event) {
							LOGGER.debug("received processCompleted event from bpmEngine");
							notifySubscribers();
						}

						@Override
						public void afterNodeTriggered(ProcessNodeTriggeredEvent event) {
						}

						@Override
						public void afterNodeLeft(ProcessNodeLeftEvent event) {
						}
					};

					IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
					// The listeners are added only if an engine is bound after the wait, and the
					// engine's users are set up first.
					if (bpmEngine != null) {
						bpmEngine.initBPMUsers();
						bpmEngine.addTaskEventListener(taskEventListener);
						bpmEngine.addProcessEventListener(processEventListener);
					}
				} catch (Exception e) {
					LOGGER.error("Exception", e);
				}

			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Tries only while not connected; a failure is logged and the next call tries again.
	 */
	private void connect() {
		if (!isConnected) {
			LOGGER.debug("connect with host {} port {}", ServiceBinder.getBpmServerIp(),
					ServiceBinder.getBpmServerPort());
			isConnected = taskClient.connect(ServiceBinder.getBpmServerIp(), ServiceBinder.getBpmServerPort());
			if (!isConnected) {
				LOGGER.error("BPM task client could not connect to MINA server with host {} on port {}",
						ServiceBinder.getBpmServerIp(), ServiceBinder.getBpmServerPort());
			} else {
				LOGGER.debug("connected with host {} port {}", ServiceBinder.getBpmServerIp(),
						ServiceBinder.getBpmServerPort());
			}
		}
	}

	private BPMTaskUserEvent toBPMEvent(TaskUserEvent event) {
		return new BPMTaskUserEvent(event.getTaskId(), event.getUserId(), event.getSessionId());
	}

	/**
	 * Returns false if there is no connection or if an exception occurs, including a timeout or a
	 * refusal from the server. Otherwise it returns true, also when the task is in a terminal
	 * state and nothing is sent.
	 */
	@Override
	public boolean operations(long taskId, IUser user, IUser alternateUser, BPMOperation operation) {
		connect();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("try task operation {} for user {} with id {}", operation.name(), user.getUserName(),
					Long.toString(taskId));
		}

		if (!isConnected) {
			return false;
		}

		boolean retval = true;

		BlockingTaskOperationResponseHandler taskOperationResponseHandler = new BlockingTaskOperationResponseHandler();

		// A null task (timeout or no connection) skips the status checks, and a Start then runs as
		// a Stop.
		Task task = getTask(taskId);

		List<I18NText> taskNames = null;
		if (task != null) {
			taskNames = task.getNames();
		}
		// Marking before the request means that engine events the request triggers for this task
		// are postponed until the wait below ends.
		addInExecution(operation, taskId);
		try {
			Status taskStatus = null;
			if (task != null) {
				taskStatus = task.getTaskData().getStatus();
				// A task that is already Completed, Failed, Exited or Obsolete gets no request;
				// the outer finally still removes the mark.
				switch (taskStatus) {
				case Completed:
				case Failed:
				case Exited:
				case Obsolete:
					return retval;
				default:
					break;
				}
			}

			switch (operation) {
			// Claim is the only operation sent without a monitor entry.
			case Claim:
				taskClient.claim(taskId, user.getUserName(), taskOperationResponseHandler);
				break;
			case Start:
				// Start picks its request by status: Ready or Reserved starts, Created claims,
				// Suspended resumes, and InProgress sends nothing but marks the handler done so
				// the wait returns at once. Any other status also sends nothing, so the wait runs
				// until the timeout and the method returns false.
				if (task != null) {
					if (taskStatus == Status.Ready || taskStatus == Status.Reserved) {
						taskClient.start(taskId, user.getUserName(), taskOperationResponseHandler);
					} else if (taskStatus == Status.Created) {
						taskClient.claim(taskId, user.getUserName(), taskOperationResponseHandler);
					} else if (taskStatus == Status.Suspended) {
						taskClient.resume(taskId, user.getUserName(), taskOperationResponseHandler);
					} else if (taskStatus == Status.InProgress) {
						ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
						taskOperationResponseHandler.setIsDone(true);
					}
					break;
				}
				// without a task, Start falls through to Stop
			case Stop:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.stop(taskId, user.getUserName(), taskOperationResponseHandler);
				// Clearing the cached process instances makes the next getProcessInstance call
				// ask the engine again. Operations that end or hand off the user's work do
				// this.
				processInstanceObjects.clear();
				break;
			case Release:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.release(taskId, user.getUserName(), taskOperationResponseHandler);
				processInstanceObjects.clear();
				break;
			case Suspend:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.suspend(taskId, user.getUserName(), taskOperationResponseHandler);
				processInstanceObjects.clear();
				break;
			case Resume:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.resume(taskId, user.getUserName(), taskOperationResponseHandler);
				break;
			case Skip:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.skip(taskId, user.getUserName(), taskOperationResponseHandler);
				processInstanceObjects.clear();
				break;
			case Delegate:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				// Delegate and Forward need a non-null alternateUser, whose name is the target.
				taskClient.delegate(taskId, user.getUserName(), alternateUser.getUserName(),
						taskOperationResponseHandler);
				processInstanceObjects.clear();
				break;
			case Forward:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.forward(taskId, user.getUserName(), alternateUser.getUserName(),
						taskOperationResponseHandler);
				processInstanceObjects.clear();
				break;
			case Complete:
				// Looks the task up among the user's owned and potential tasks, which takes two
				// more server requests.
				BPMTaskSummary taskSummary = getUserTask(taskId, user);
				IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
				// The process instance must be looked up before processInstanceObjects is
				// cleared below. Its current variables are sent as the completion results.
				Map<String, Object> variables = bpmEngine.getProcessVariables(getProcessInstance(taskSummary));
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				doComplete(taskId, user, taskOperationResponseHandler, variables);
				processInstanceObjects.clear();
				break;
			case Fail:
				// The fault sent with a Fail has a fixed name.
				FaultData faultData = new FaultData();
				faultData.setFaultName("user pressed fail");
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.fail(taskId, user.getUserName(), faultData, taskOperationResponseHandler);
				processInstanceObjects.clear();
				break;
			case Register:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.register(taskId, user.getUserName(), taskOperationResponseHandler);
				break;
			case Remove:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.remove(taskId, user.getUserName(), taskOperationResponseHandler);
				break;
			case Activate:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.activate(taskId, user.getUserName(), taskOperationResponseHandler);
				break;
			case Exit:
				ServiceBinder.writeMonitor(operation, taskNames, taskId, user.getUserName());
				taskClient.exit(taskId, user.getUserName(), taskOperationResponseHandler);
				break;
			default:
				break;
			}

			try {
				waitForResponse(taskOperationResponseHandler);
			} finally {
				// Delivers the events queued during the wait, then clears the in-execution
				// mark, also when the server refused the operation.
				removeInExecution(operation, taskId);
			}

			// update ui
			switch (operation) {
			// Reached only after a confirmed response, since a timeout or server error throws past
			// this switch. Start, Resume and Activate open the task's perspective; Suspend and
			// Complete close it.
			case Start:
			case Resume:
			case Activate:
				openPerspective(taskId, user);
				break;
			case Suspend:
			case Complete:
				closePerspective(taskId, user);
				break;
			case Claim:
			case Stop:
			case Skip:
			case Delegate:
			case Fail:
			case Exit:
			case Forward:
			case Register:
			case Release:
			case Remove:
			default:
				break;
			}

		} catch (PermissionDeniedException e) {
			// Also shows the refusal to the user as an exception notification before returning
			// false.
			LOGGER.error("operations() failed with 'permission denied' - exception ignored", e);
			OurNotification.show(
					new StringBuilder("Permission denied ").append(e.getLocalizedMessage()).append("!").toString(),
					OurNotification.Type.EXCEPTION);
			retval = false;
		} catch (Exception e) {
			LOGGER.error("operations() failed - exception ignored", e);
			retval = false;
		} finally {
			// Also clears the mark of an operation that ended before its wait: a task in a terminal
			// state, or a failure while the request was made.
			removeInExecution(operation, taskId);
		}
		return retval;
	}

	/**
	 * An error the server answered with, such as PermissionDeniedException, is thrown to the
	 * caller, and so is a wait that times out.
	 */
	private void waitForResponse(BlockingTaskOperationResponseHandler taskOperationResponseHandler) {
		// waitTillDone returns false when the timeout from ServiceBinder, given in milliseconds,
		// passes without a response.
		if (!taskOperationResponseHandler.waitTillDone(ServiceBinder.getBpmResponseTimeout())) {
			throw new IllegalStateException("no response within " + ServiceBinder.getBpmResponseTimeout() + " ms");
		}
	}

	/**
	 * The process variables become the task's results. A failure to send is logged with the task
	 * id and rethrown, so operations returns false.
	 */
	private void doComplete(long taskId, IUser user, BlockingTaskOperationResponseHandler taskOperationResponseHandler,
			Map<String, Object> variables) {
		try {
			taskClient.completeWithResults(taskId, user.getUserName(), variables, taskOperationResponseHandler);
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("complete ").append(taskId).append(" with results: ").toString(), e);
			throw e;
		}
	}

	/**
	 * Each listener gets a freshly looked-up summary, so every listener costs two list requests,
	 * and it may get null if the task is no longer listed.
	 */
	private void openPerspective(long taskId, IUser user) {
		if (perspectiveListener != null) {
			for (BPMTaskClientPerspectiveListener p : perspectiveListener) {
				p.openPerspective(getUserTask(taskId, user));
			}
		}
	}

	private void closePerspective(long taskId, IUser user) {
		if (perspectiveListener != null) {
			for (BPMTaskClientPerspectiveListener p : perspectiveListener) {
				p.closePerspective(getUserTask(taskId, user));
			}
		}
	}

	/**
	 * Returns null when not connected or when no answer arrives within the timeout. An error
	 * during the wait is logged rather than thrown.
	 */
	private Task getTask(Long taskId) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("getTask {}", taskId.toString());

		if (!isConnected)
			return null;

		BlockingGetTaskResponseHandler taskResponseHandler = new BlockingGetTaskResponseHandler();
		taskClient.getTask(taskId, taskResponseHandler);
		try {
			taskResponseHandler.waitTillDone(ServiceBinder.getBpmResponseTimeout());
		} catch (Exception e) {
			if (taskResponseHandler.getError() != null) {
				LOGGER.error("getTask ", taskResponseHandler.getError());
			}
		}
		// isDone is false when the wait timed out.
		if (taskResponseHandler.isDone()) {
			LOGGER.debug("getUserTask returns");
			return taskResponseHandler.getTask();
		} else {
			return null;
		}
	}

	/**
	 * Searches the owned list first, then the potential list, and returns the first task whose id
	 * matches. If none matches, it logs an error and returns null.
	 */
	@Override
	public BPMTaskSummary getUserTask(Long taskId, IUser user) {
		connect();
		List<BPMTaskSummary> tasks = getUserTaskList(user, true);
		tasks.addAll(getUserTaskList(user, false));
		for (BPMTaskSummary task : tasks) {
			if (taskId.equals(task.getId()))
				return task;
		}
		LOGGER.error("task with id {} not found", taskId);
		return null;
	}

	@Override
	public List<BPMTaskSummary> getUserTaskList(IUser user, boolean owned) {
		connect();

		if (!isConnected) {
			return Collections.emptyList();
		}

		List<TaskSummary> tasks = null;
		List<BPMTaskSummary> summaries = new ArrayList<BPMTaskSummary>();
		BlockingTaskSummaryResponseHandler taskSummaryResponseHandler = new BlockingTaskSummaryResponseHandler();

		try {
			if (!owned) {
				if ("Administrator".equals(user.getUserName())) {
					taskClient.getTasksAssignedAsBusinessAdministrator(user.getUserName(), "en-US",
							taskSummaryResponseHandler);
				} else {
					taskClient.getTasksAssignedAsPotentialOwner(user.getUserName(), "en-US",
							taskSummaryResponseHandler);
				}
			} else {
				taskClient.getTasksOwned(user.getUserName(), "en-US", taskSummaryResponseHandler);
			}

			LOGGER.debug(new StringBuilder("awaiting summary response with timeout(ms):")
					.append(ServiceBinder.getBpmResponseTimeout()).toString());
			// The return value is not checked. A failure while reading or copying the results is
			// caught below and logged, and the summaries collected so far are returned.
			taskSummaryResponseHandler.waitTillDone(ServiceBinder.getBpmResponseTimeout());
			LOGGER.debug("done");

			tasks = taskSummaryResponseHandler.getResults();

			LOGGER.debug("getTaskList returns {} {} tasks", Integer.valueOf(tasks.size()),
					owned ? " owned" : " potential");
			for (TaskSummary task : tasks) {
				BPMTaskSummary summary = new BPMTaskSummary();
				try {
					// Copies properties by matching names. If the copy fails, it is logged and the
					// partly filled summary is still added.
					propertyUtilsBean.copyProperties(summary, task);
				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String exceptionDetails = sw.toString();
					LOGGER.error("PropertyUtils exception:{}", exceptionDetails);
				}

				// A task listed twice by the server is kept once.
				if (!containsTask(summaries, summary)) {
					summaries.add(summary);
				}
			}
			return summaries;
		} catch (Exception e) {
			if (taskSummaryResponseHandler.getError() != null) {
				LOGGER.error("getTaskList ", taskSummaryResponseHandler.getError());
			} else {
				LOGGER.error("getTaskList ", e);
			}
		}
		return summaries;
	}

	/**
	 * A linear scan that compares each summary's id with the new one.
	 */
	private boolean containsTask(List<BPMTaskSummary> summaries, BPMTaskSummary summary) {
		for (BPMTaskSummary sum : summaries) {
			if (sum.getId() == summary.getId()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void subscribeTaskEventNotification(IBPMTaskEventNotification notification) {
		if (isConnected) {
			for (BPMTaskEventType type : BPMTaskEventType.values()) {
				subscribeTaskEventNotification(type, notification);
			}
			subscribeProcessCompletedEventNotification(notification);
		}
	}

	@Override
	public synchronized void subscribeTaskEventNotification(BPMTaskEventType type, IBPMTaskEventNotification notification) {
		if (isConnected) {
			if (!taskNotificationMap.containsKey(type)) {
				List<IBPMTaskEventNotification> notificationList = new ArrayList<>();
				notificationList.add(notification);
				taskNotificationMap.put(type, notificationList);
			} else {
				taskNotificationMap.get(type).add(notification);
			}
		}
	}

	@Override
	public void unsubscribeTaskEventNotification(IBPMTaskEventNotification notification) {
		if (isConnected) {
			for (BPMTaskEventType type : BPMTaskEventType.values()) {
				unsubscribeTaskEventNotification(type, notification);
			}
			unsubscribeProcessCompletedEventNotification(notification);
		}
	}

	@Override
	public synchronized void unsubscribeTaskEventNotification(BPMTaskEventType type, IBPMTaskEventNotification notification) {
		if (isConnected) {
			if (taskNotificationMap.containsKey(type)) {
				taskNotificationMap.get(type).remove(notification);
			}
		}
	}

	@Override
	public synchronized void subscribeProcessCompletedEventNotification(IBPMTaskEventNotification notification) {
		if (isConnected) {
			completedNotificationList.add(notification);
		}
	}

	@Override
	public synchronized void unsubscribeProcessCompletedEventNotification(IBPMTaskEventNotification notification) {
		if (isConnected) {
			completedNotificationList.remove(notification);
		}
	}

	/**
	 * Checked for each subscriber: if the operation matching the event type is running on this
	 * task, the event is queued; otherwise it is delivered now. Sharing the monitor with
	 * addInExecution and removeInExecution keeps an event from being queued after its queue has
	 * been flushed.
	 */
	private synchronized void notifySubscribers(BPMTaskEventType type, BPMTaskUserEvent event) {
		LOGGER.debug(new StringBuilder("notify for ").append(event.getTaskId()).append(": ").append(type.getValue()).toString());
		if (taskNotificationMap.containsKey(type)) {
			for (IBPMTaskEventNotification subscriber : taskNotificationMap.get(type)) {

				if (isInExecution(type, event.getTaskId())) {
					LOGGER.debug(new StringBuilder("- postpone ").append(subscriber.getClass().getCanonicalName()).toString());
					postponeNotification(subscriber, type, event);
				} else {
					LOGGER.debug(new StringBuilder("- notify   ").append(subscriber.getClass().getCanonicalName()).toString());
					subscriber.notifyTaskEvent(type, event);
				}
			}
		}
	}

	private synchronized void notifySubscribers() {
		LOGGER.debug("notify ProcessCompleted");
		for (IBPMTaskEventNotification subscriber : completedNotificationList) {
			LOGGER.debug(new StringBuilder("- notify   ").append(subscriber.getClass().getCanonicalName()).toString());
			subscriber.notifyProcessCompletedEvent();
		}
	}

	/**
	 * A null value marks the task as running with nothing queued yet.
	 */
	private synchronized void addInExecution(BPMOperation operation, Long taskId) {
		if (!inExecutionMap.containsKey(operation)) {
			Map<Long, List<PostponeNotification>> tasksInExecution = new HashMap<>();
			tasksInExecution.put(taskId, null);
			inExecutionMap.put(operation, tasksInExecution);
		} else {
			inExecutionMap.get(operation).put(taskId, null);
		}
	}

	/**
	 * Delivers the queued events in arrival order and then removes the mark. operations calls this
	 * twice, and the second call finds nothing. The map lookup at the end relies on addInExecution
	 * having created this operation's map first.
	 */
	private synchronized void removeInExecution(BPMOperation operation, Long taskId) {
		if (inExecutionMap.containsKey(operation) && inExecutionMap.get(operation).containsKey(taskId)) {
			if (inExecutionMap.get(operation).get(taskId) != null) {
				for (PostponeNotification postponeNotification : inExecutionMap.get(operation).get(taskId)) {
					postponeNotification.getNotification().notifyTaskEvent(postponeNotification.getType(),
							postponeNotification.getEvent());
				}
				inExecutionMap.get(operation).get(taskId).clear();
			}
		}
		inExecutionMap.get(operation).remove(taskId);
	}

	/**
	 * Event types without a case map to Activate. For example, a Release event while a Release
	 * operation runs is checked against Activate, so it is not postponed.
	 */
	private BPMOperation mapEventTypeToOperation(BPMTaskEventType type) {
		BPMOperation operation = null;
		switch (type) {
		case Claim:
			operation = BPMOperation.Claim;
			break;
		case Stop:
			operation = BPMOperation.Stop;
			break;
		case Complete:
			operation = BPMOperation.Complete;
			break;
		case Skipped:
			operation = BPMOperation.Skip;
			break;
		case Started:
			operation = BPMOperation.Start;
			break;
		case Suspended:
			operation = BPMOperation.Suspend;
			break;
		case Resume:
			operation = BPMOperation.Resume;
			break;
		case Delegated:
			operation = BPMOperation.Delegate;
			break;
		default:
			operation = BPMOperation.Activate;
			break;
		}
		return operation;
	}

	/**
	 * Not synchronized itself; it is called only from the synchronized notifySubscribers.
	 */
	private boolean isInExecution(BPMTaskEventType type, Long taskId) {
		BPMOperation operation = mapEventTypeToOperation(type);

		if (inExecutionMap.containsKey(operation) && inExecutionMap.get(operation).containsKey(taskId)) {
			return true;
		}
		return false;
	}

	private void postponeNotification(IBPMTaskEventNotification notification, BPMTaskEventType type,
			BPMTaskUserEvent event) {

		// The first postponed event replaces the null mark with a new list, and later ones are
		// appended to it.
		BPMOperation operation = mapEventTypeToOperation(type);
		if (inExecutionMap.containsKey(operation)) {
			if (inExecutionMap.get(operation).get(event.getTaskId()) == null) {
				List<PostponeNotification> postponedNotifications = new ArrayList<>();
				inExecutionMap.get(operation).put(event.getTaskId(), postponedNotifications);
			}
			inExecutionMap.get(operation).get(event.getTaskId())
					.add(new PostponeNotification(notification, type, event));
		}
	}

	@Override
	public String getProcessId(BPMTaskSummary taskSummary) {
		return taskSummary.getProcessId();
	}

	/**
	 * The instances are cached by process instance id. Once set, one is returned for the tasks of
	 * its process instance until an operation clears the cache. None is cached while no engine is
	 * bound.
	 */
	private Object getProcessInstance(Object taskInformationObject) {
		// The argument must be a BPMTaskSummary, or the cast throws ClassCastException.
		IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
		long processInstanceId = ((BPMTaskSummary) taskInformationObject).getProcessInstanceId();
		// If the engine returns null, nothing useful is cached and the engine is asked again next
		// time.
		if (processInstanceObjects.get(processInstanceId) == null && bpmEngine != null) {
			processInstanceObjects.put(processInstanceId, bpmEngine.getProcessInstance(taskInformationObject));
		}
		return processInstanceObjects.get(processInstanceId);
	}

	@Override
	public String getWorkloadDtoFqn(Object taskInformationObject) {
		// Returns null when no engine is bound; the variable is cast to String.
		IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
		if (bpmEngine != null) {
			return (String) bpmEngine.getProcessVariable(getProcessInstance(taskInformationObject),
					"processWorkloadDtoFQN");
		}
		return null;
	}

	// set "processWorkloadDtoFQN" as process variable of the process instance
	@Override
	public void setWorkloadDtoFqn(Object taskInformationObject, String workloadDtoFqn) {
		IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
		if (bpmEngine != null) {
			bpmEngine.setProcessVariable(getProcessInstance(taskInformationObject), "processWorkloadDtoFQN",
					workloadDtoFqn);
		}
	}

	@Override
	public IDto getWorkloadDto(Object taskInformationObject) {
		// Returns null when no engine is bound; the variable processWorkloadDto is cast to IDto.
		IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
		if (bpmEngine != null) {
			return (IDto) bpmEngine.getProcessVariable(getProcessInstance(taskInformationObject), "processWorkloadDto");
		}
		return null;
	}

	@Override
	public void setWorkloadDto(Object taskInformationObject, IDto workloadDto) {
		// Does nothing when no engine is bound.
		IBPMEngine bpmEngine = BPMServiceBinder.getBpmEngine();
		if (bpmEngine != null) {
			bpmEngine.setProcessVariable(getProcessInstance(taskInformationObject), "processWorkloadDto", workloadDto);
		}
	}

	@Override
	public void registerPerspectiveListener(BPMTaskClientPerspectiveListener listener) {
		// Ignored until connected; once added, the listener is shared by every instance.
		if (isConnected) {
			perspectiveListener.add(listener);
		}
	}

	@Override
	public void unregisterPerspectiveListener(BPMTaskClientPerspectiveListener listener) {
		if (isConnected) {
			// Removes the first occurrence by its index; a listener that is not registered is
			// ignored.
			int i = perspectiveListener.indexOf(listener);
			if (i >= 0) {
				perspectiveListener.remove(i);
			}
		}
	}
}
