/*
 * Logs process and human-task lifecycle events at debug level. When a process completes, it also
 * writes a completion entry to the protocol cache and then evicts that instance. The constructor
 * registers the listener with the engine for task events only, and destroy removes that
 * registration when the container calls its pre-destroy hook. Each logging callback builds its
 * text through one of two information overloads: one for task user events and one for process
 * events.
 */
package net.pelnono.bpm;

import javax.annotation.PreDestroy;

import org.drools.definition.process.Node;
import org.drools.event.process.ProcessCompletedEvent;
import org.drools.event.process.ProcessEvent;
import org.drools.event.process.ProcessEventListener;
import org.drools.event.process.ProcessNodeEvent;
import org.drools.event.process.ProcessNodeLeftEvent;
import org.drools.event.process.ProcessNodeTriggeredEvent;
import org.drools.event.process.ProcessStartedEvent;
import org.drools.event.process.ProcessVariableChangedEvent;
import org.drools.process.core.Work;
import org.drools.runtime.process.NodeInstance;
import org.drools.runtime.process.ProcessInstance;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocolCache;
import org.jbpm.task.event.TaskEventListener;
import org.jbpm.task.event.entity.TaskUserEvent;
import org.jbpm.workflow.core.node.ActionNode;
import org.jbpm.workflow.core.node.EndNode;
import org.jbpm.workflow.core.node.Join;
import org.jbpm.workflow.core.node.Split;
import org.jbpm.workflow.core.node.StartNode;
import org.jbpm.workflow.core.node.WorkItemNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessAndTaskEventLogger implements ProcessEventListener, TaskEventListener {
	private final BPMEngine engine;
	private final IBlipBPMProcessProtocolCache protocolCache;
	private static Logger log = LoggerFactory.getLogger(ProcessAndTaskEventLogger.class);
	
	/**
	 * @param engine
	 * @param protocolCache
	 */
	public ProcessAndTaskEventLogger(BPMEngine engine,
			IBlipBPMProcessProtocolCache protocolCache) {
		super();
		this.engine = engine;
		this.protocolCache = protocolCache;
		// The listener starts receiving task events as soon as it is constructed; destroy undoes
		// this registration.
		engine.addTaskEventListener(this);
	}

	@PreDestroy
	public void destroy() {
		engine.removeTaskEventListener(this);
	}

	/**
	 * Builds a line such as "+++++ Id:5 SessionId:2 TaskId:7 User:'u1'" from the event's
	 * identifiers.
	 */
	private String information(TaskUserEvent event) {
		String information = "+++++ ";
		information += "Id:" + event.getId() + " SessionId:"
				+ event.getSessionId() + " TaskId:" + event.getTaskId()
				+ " User:'" + event.getUserId() + "'";
		return information;
	}

	/**
	 * Always starts with the quoted process id and "/#" plus the instance id, for example
	 * "'order'/#12". Node events append the node name, node id and node-instance id, plus a suffix
	 * for the node kind. Variable-change events append the variable id.
	 */
	private String information(ProcessEvent event) {
		String information = "+++++ ";
		ProcessInstance processInstance = event.getProcessInstance();
		information += "'" + processInstance.getProcessId() + "'" + "/#"
				+ processInstance.getId();
		if (event instanceof ProcessNodeEvent) {
			NodeInstance nodeInstance = ((ProcessNodeEvent) event)
					.getNodeInstance();
			information += " '" + nodeInstance.getNodeName() + "'" + "/"
					+ nodeInstance.getNodeId() + "/#" + nodeInstance.getId();
			Node node = nodeInstance.getNode();
			if (node instanceof WorkItemNode) {
				WorkItemNode workItem = (WorkItemNode) node;
				Work work = workItem.getWork();
				// A work item node with no work gets no suffix at all.
				if (work != null) {
					information += "/" + work.getName();
				}
			} else if (node instanceof StartNode || node instanceof EndNode) {
				// The suffix comes from the simple class name with "Node" removed, so a StartNode
				// gives "/Start" and an EndNode gives "/End".
				information += "/"
						+ node.getClass().getSimpleName()
								.replace("Node", "");
			} else if (node instanceof ActionNode) {
				information += "/Script";
			} else if (node instanceof Split) {
				Split split = (Split) node;
				information += "/Gateway";
				// For a split, the incoming count is shown only when it is above one, but the
				// outgoing count is always shown. For example, a split with 1 input and 2 outputs
				// gives "/Gateway+Out:2".
				if (split.getDefaultIncomingConnections().size() > 1) {
					information += "+In:"
							+ split.getDefaultIncomingConnections().size();
				}
				information += "+Out:"
						+ split.getDefaultOutgoingConnections().size();
			} else if (node instanceof Join) {
				Join join = (Join) node;
				information += "/Gateway";
				information += "+In:"
						+ join.getDefaultIncomingConnections().size();
				// For a join, the incoming count is always shown, and the outgoing count only when
				// there is more than one input. A join with 3 inputs and 1 output gives
				// "/Gateway+In:3+Out:1", while a join with 1 input gives "/Gateway+In:1".
				if (join.getDefaultIncomingConnections().size() > 1) {
					information += "+Out:"
							+ join.getDefaultOutgoingConnections().size();
				}
			} else {
				// Milestone, ...
				information += "";
			}
		}
		if (event instanceof ProcessVariableChangedEvent) {
			ProcessVariableChangedEvent variableEvent = (ProcessVariableChangedEvent) event;
			// getVariableId must not be null here. When it equals the instance id, it is printed
			// once; otherwise both are printed as "id<->instanceId".
			if (variableEvent.getVariableId().equals(
					variableEvent.getVariableInstanceId())) {
				information += " " + variableEvent.getVariableId();
			} else {
				information += " " + variableEvent.getVariableId() + "<->"
						+ variableEvent.getVariableInstanceId();
			}
		}
		return information;
	}

	@Override
	public void beforeProcessStarted(ProcessStartedEvent event) {
		log.debug("before process started: " + information(event));
	}

	@Override
	public void afterProcessStarted(ProcessStartedEvent event) {

	}

	@Override
	public void beforeProcessCompleted(ProcessCompletedEvent event) {
		log.debug("before process completed: " + information(event));
	}

	@Override
	public void afterProcessCompleted(ProcessCompletedEvent event) {
		// With no cache, completion events are ignored entirely.
		if(protocolCache != null){
			try {
				// Any exception from adding the entry or printing it is swallowed. The protocol is
				// written both to the debug log and to standard error.
				IBlipBPMProcessProtocol protocol = protocolCache.addToProtocol(event.getProcessInstance(), "PROCESS NOW COMPLETED");
				if(protocol != null){
					log.debug(protocol.toString());
					System.err.println(protocol.toString());
				}
			} catch(Exception e){
				// do nothing
			}
			// Eviction runs even when adding the entry failed, so the completed instance does not
			// stay cached; exceptions from this call are not caught.
			protocolCache.removeFromCache(event.getProcessInstance());
		}		
	}

	@Override
	public void beforeNodeTriggered(ProcessNodeTriggeredEvent event) {
		log.debug("before node triggered: " + information(event));
	}

	@Override
	public void afterNodeTriggered(ProcessNodeTriggeredEvent event) {
	}

	@Override
	public void beforeNodeLeft(ProcessNodeLeftEvent event) {
		log.debug("before node left: " + information(event));
	}

	@Override
	public void afterNodeLeft(ProcessNodeLeftEvent event) {
	}

	@Override
	public void beforeVariableChanged(ProcessVariableChangedEvent event) {
	}

	@Override
	public void afterVariableChanged(ProcessVariableChangedEvent event) {
		log.debug("after variable changed: " + information(event));
	}

	@Override
	public void taskClaimed(TaskUserEvent event) {
		log.debug("task claimed: " + information(event));
	}

	@Override
	public void taskCompleted(TaskUserEvent event) {
		log.debug("task completed: " + information(event));
	}

	@Override
	public void taskCreated(TaskUserEvent event) {
		log.debug("task created: " + information(event));
	}

	@Override
	public void taskFailed(TaskUserEvent event) {
		log.debug("task failed: " + information(event));
	}

	@Override
	public void taskForwarded(TaskUserEvent event) {
		log.debug("task forwarded: " + information(event));
	}

	@Override
	public void taskReleased(TaskUserEvent event) {
		log.debug("task released: " + information(event));
	}

	@Override
	public void taskSkipped(TaskUserEvent event) {
		log.debug("task skipped: " + information(event));
	}

	@Override
	public void taskStarted(TaskUserEvent event) {
		log.debug("task started: " + information(event));
	}

	@Override
	public void taskStopped(TaskUserEvent event) {
		log.debug("task stopped: " + information(event));
	}	
}
