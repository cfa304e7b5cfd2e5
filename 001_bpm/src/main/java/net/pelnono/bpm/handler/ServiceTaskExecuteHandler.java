/*
 * Runs BPM service task work items. Function library tasks are handled here: the configured class
 * is loaded through the knowledge base class loader, and its method taking one Object is called
 * with the work item's "processWorkloadDto"; other implementations go to the jBPM
 * ServiceTaskHandler. The execution mode decides threading and completion. SYNC calls and
 * completes in the caller's thread, ONEWAY completes at once with a null result while a new thread
 * makes the call, and ASYNCHRON hands the call and a completion callback to AsyncCallWithTimeout.
 * Each step adds a line to the process protocol cache and logs the whole protocol.
 */
package net.pelnono.bpm.handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemManager;
import org.eclipse.osbp.bpm.api.IBPMServiceTask;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol;
import org.eclipse.osbp.bpm.api.ServiceExecutionMode;
import org.jbpm.process.workitem.bpmn2.ServiceTaskHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTaskExecuteHandler extends ServiceTaskHandler {

	private static Logger logger = LoggerFactory.getLogger(ServiceTaskExecuteHandler.class);
	
	private final BlipBPMProcessProtocolCache processProtocolCache;
	private final IBPMServiceTask serviceTask;
	private final ServiceExecutionMode executionMode;
	private final int timeoutSecs;
	private final StatefulKnowledgeSession ksession;
	
	public ServiceTaskExecuteHandler(StatefulKnowledgeSession ksession, BlipBPMProcessProtocolCache processProtocolCache, ClassLoader kbClassLoader, IBPMServiceTask serviceTask) {
		// The task's timeout goes both to the jBPM handler and to timeoutSecs, which only the log
		// prefix uses.
		super(ksession,  serviceTask.getTimeoutInSecs());
		this.setClassLoader(kbClassLoader);
		this.ksession = ksession;
		this.processProtocolCache =processProtocolCache;
		this.serviceTask = serviceTask;
		this.executionMode = serviceTask.getExecutionMode();
		this.timeoutSecs = serviceTask.getTimeoutInSecs();
	}
	
	public String getTaskName() {
		return ServiceTaskHandlerUtitlities.getTaskName(this.serviceTask);
	}
		
	@Override
	public void executeWorkItem(WorkItem workItem, WorkItemManager manager) {
		switch(this.serviceTask.getImplementation()) {
		case FUNCTION_LIBRARY: 
			this.executeFunctionLibraryWorkItem(workItem, manager);
			break;
		default:
			super.executeWorkItem(workItem, manager);
		}
	}
	
	private void completeWorkItem(WorkItem workItem, WorkItemManager manager, Object result) {
		manager.completeWorkItem(workItem.getId(), generateResults(workItem, result));
	}
	
	/**
	 * The work item output is the "Result" entry, null when nothing was returned, and the values
	 * the work item was given for the names that the process maps out of it.
	 */
	private static Map<String, Object> generateResults(WorkItem workItem, Object result) {
		Map<String, Object> results = new HashMap<String, Object>();
		for (String name : BPMProcessEnhancer.inOutMappings) {
			results.put(name, workItem.getParameter(name));
		}
		results.put("Result", result);
		return results;
	}
	
	/**
	 * Merges the work item's "processProtocol" parameter into the cache protocol of the work item's
	 * process instance and adds the line there.
	 */
	private IBlipBPMProcessProtocol addProtocol(WorkItem workItem, String line) {
		// With no "processProtocol" parameter nothing is merged and only the line, led by the task
		// name, is added.
		return this.processProtocolCache.addToProtocol(workItem.getProcessInstanceId(), getTaskName()+" "+line, (IBlipBPMProcessProtocol)workItem.getParameter("processProtocol"));
	}
	
	public void executeFunctionLibraryWorkItem(WorkItem workItem, WorkItemManager manager) {
		String functionLibraryClass = serviceTask.getFunctionLibraryClass();
		String functionLibraryMethod = serviceTask.getFunctionLibraryMethod();
		String processWorkloadDtoFqn = (String)workItem.getParameter("processWorkloadDtoFQN");
		// The timeout appears in the prefix only in ASYNCHRON mode.
		final String logPrefix = "FunctionLibrary "+this.executionMode.toString()+" "+
			(this.executionMode.equals(ServiceExecutionMode.ASYNCHRON) ? this.timeoutSecs+"secs " : "")+
			functionLibraryClass+"."+functionLibraryMethod+"("+processWorkloadDtoFqn+")";		
						
		final Object processWorkloadDto = workItem.getParameter("processWorkloadDto");
		try {
			Class<?> functionLibrary = Class.forName(functionLibraryClass, true, getClassLoader());

			Object[] parameters = new Object[]{processWorkloadDto};
			// getMethod finds only a public method whose single parameter type is exactly Object.
			Method function = functionLibrary.getMethod(functionLibraryMethod, Object.class);
			
			switch(this.executionMode) {
			case SYNC: 
				logger.info(addProtocol(workItem, logPrefix+" ....").toString());							
				// The Class object is the invoke target, which Method.invoke ignores for a static
				// method; an InvocationTargetException here reaches the catch below, which
				// completes the work item with a null result.
				Object result = function.invoke(functionLibrary, parameters);
				logger.info(addProtocol(workItem, logPrefix+" DONE").toString());									
				completeWorkItem(workItem, manager, result);
				break;
			case ONEWAY:
				// complete workitem
				logger.info(addProtocol(workItem, logPrefix+" ..").toString());										
				// The call's result is discarded, and its protocol lines may arrive after the work
				// item is completed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info(addProtocol(workItem, logPrefix+" ....").toString());
							function.invoke(functionLibrary, parameters);
							logger.info(addProtocol(workItem, logPrefix+" DONE").toString());
						} catch (Exception e) {
							logger.error(addProtocol(workItem, logPrefix+" --> "+e.toString()).toString());
						}
					}
				}).start();
				completeWorkItem(workItem, manager, null);
				break;
			case ASYNCHRON:
				// schedule and complete workitem via timeout handler
				logger.info(addProtocol(workItem, logPrefix+" ..").toString());					
				// Shared between the two Runnables: the completion callback reads result whenever
				// it runs, so it passes null unless the call has stored a value by then.
				final ResultContainer resultContainer = new ResultContainer();
				AsyncCallWithTimeout.run(new Runnable() {
					@Override
					public void run() {
						logger.info(addProtocol(workItem, logPrefix+" ....").toString());
						try {
							resultContainer.result = function.invoke(functionLibrary, parameters);
							logger.info(addProtocol(workItem, logPrefix+" DONE").toString());
						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
							// Only logged; result stays null.
							logger.error(addProtocol(workItem, logPrefix+" --> "+e.getLocalizedMessage()).toString());
						}
					}
				}, this.serviceTask.getTimeoutInSecs(), new Runnable() {
					@Override
					public void run() {
						// complete workitem
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Completion runs on its own thread and uses the session's
									// work item manager rather than the manager passed to
									// executeFunctionLibraryWorkItem.
									completeWorkItem(workItem, ServiceTaskExecuteHandler.this.ksession.getWorkItemManager(), resultContainer.result);
								} catch (Exception e) {
									logger.error(addProtocol(workItem, logPrefix+" completeWorkItem(...) --> "+e.toString()).toString());
								}
							}
						}).start();
					}
				});	
				break;
			}
			
		} catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			// A class or method that cannot be found or called is logged, and the work item is
			// completed with a null result.
			logger.error(addProtocol(workItem, logPrefix+" --> "+e.toString()).toString());
			completeWorkItem(workItem, manager, null);
		}
	}
}
