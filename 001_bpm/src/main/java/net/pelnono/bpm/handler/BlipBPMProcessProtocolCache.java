/*
 * Caches process protocols in a HashSet and finds one by scanning for the protocol whose id set
 * holds a process id. getProcessId turns a context into an id, and getProtocol uses it to return
 * that process's protocol. Failing that it returns the parent process's protocol, which then also
 * takes the child's id, or else a new protocol added to the set. addToProtocol prefixes the line
 * with the process name, and for a ProcessContext the node name, before handing it and any
 * protocol to merge to that protocol. removeFromCache drops the protocol holding a context's id.
 */
package net.pelnono.bpm.handler;

import java.util.HashSet;

import org.drools.runtime.process.ProcessContext;
import org.drools.runtime.process.ProcessInstance;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocolCache;
import org.jbpm.ruleflow.instance.RuleFlowProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlipBPMProcessProtocolCache extends HashSet<IBlipBPMProcessProtocol> implements IBlipBPMProcessProtocolCache {
	
	private static final long serialVersionUID = 73752867741992785L;
	
	private final static Logger log = LoggerFactory.getLogger(BlipBPMProcessProtocolCache.class);
	
	/**
	 * Accepts a Long, Integer, ProcessInstance or ProcessContext; any other type, or an exception
	 * while reaching the instance, is logged and thrown as IllegalArgumentException, and a null
	 * context fails with NullPointerException at context.getClass().
	 */
	protected long getProcessId(Object context) {
		Exception e = null;
		try {
			if(context instanceof Long) {
				return (Long)context;
			} else if(context instanceof Integer) {
				return ((Integer)context).longValue();
			} else if(context instanceof ProcessInstance) {
				return ((ProcessInstance)context).getId();
			} else if(context instanceof ProcessContext) {
				return ((ProcessContext)context).getNodeInstance().getProcessInstance().getId();	
			} 
		} catch (Exception ex) {
			e = ex;
		}
		String error = "Given context "+context.getClass().getCanonicalName()+" can't be inspected for the process instance id";
		if(e != null) {
			error += " "+e.getLocalizedMessage();
		}
		log.error(error);
		throw new IllegalArgumentException(error);
	}
	
	// parent process instance id from the rule flow metadata, 0 if there is none
	protected long getParentProcessId(Object context) {
		// Any exception, including a metadata value that is not a Long, is swallowed and yields 0,
		// which getProtocol treats as no parent.
		try {
			if(context instanceof ProcessContext 
					&& ((ProcessContext)context).getNodeInstance().getNodeInstanceContainer() instanceof RuleFlowProcessInstance) {
				RuleFlowProcessInstance ruleFlowProcessInstance = (RuleFlowProcessInstance)((ProcessContext)context).getNodeInstance().getNodeInstanceContainer();
				if(ruleFlowProcessInstance.getMetaData().containsKey("ParentProcessInstanceId")) {
					return (Long)ruleFlowProcessInstance.getMetaData().get("ParentProcessInstanceId");
				}
			}
		} catch (Exception e) {	}
		return 0;
	}
	
	public IBlipBPMProcessProtocol mergeToProtocol(Object context, IBlipBPMProcessProtocol toBeMerged) {
		return addToProtocol(context, null, toBeMerged);
	}

	@Override
	public IBlipBPMProcessProtocol addToProtocol(Object context, String line) {
		return addToProtocol(context, line, null);
	}

	public IBlipBPMProcessProtocol addToProtocol(Object context, String line, IBlipBPMProcessProtocol toBeMerged) {		
		IBlipBPMProcessProtocol protocol = this.getProtocol(context);
		String prefix = "";
		if(context instanceof ProcessInstance) {
			prefix = ((ProcessInstance)context).getProcessName()+" - ";
		}
		// A ProcessContext gives "process - node - ", a ProcessInstance just "process - ", and any
		// other context no prefix.
		if(context instanceof ProcessContext) {
			prefix = ((ProcessContext)context).getNodeInstance().getProcessInstance().getProcessName() +
					" - " + ((ProcessContext)context).getNodeInstance().getNodeName() + " - ";
		}
		// A null line only merges.
		protocol.addToProtocol(this.getProcessId(context), line == null ? null : prefix + line, toBeMerged);
		return protocol;
	}
	
	public synchronized IBlipBPMProcessProtocol getProtocol(Object context) {
		long processId = this.getProcessId(context);
		long parentProcessId = this.getParentProcessId(context);
		IBlipBPMProcessProtocol protocol = this.get(processId);
		// The parent is used only when the process has no protocol of its own: child 12 of parent
		// 5 joins the protocol of 5, which then holds ids 5 and 12.
		if(protocol == null && parentProcessId > 0) {
			protocol = this.get(parentProcessId);
			if(protocol != null) {
				protocol.updateProcessId(processId);
			}
		}
		if(protocol == null) {
			protocol = new BlipBPMProcessProtocol(processId);
			this.add(protocol);
		} else {
			if(!protocol.containsProcessId(processId)) {
				String error = "Wrong process id for context "+processId+" and protocol found "+protocol.processIdsAsString();
				log.error(error);
				throw new IllegalArgumentException(error);
			}
		}
		return protocol;
	}
	
	private IBlipBPMProcessProtocol get(long searchProcessId) {
		// Linear scan; if several protocols held the id, the first in HashSet iteration order is
		// returned.
		for(IBlipBPMProcessProtocol protocol : this) {
			if(protocol.containsProcessId(searchProcessId)) {
				return protocol;
			}
		}
		return null;		
	}
			
	@Override
	public synchronized void removeFromCache(Object processContext) {
		// When no protocol holds the id, nothing is removed.
		IBlipBPMProcessProtocol protocol = this.get(getProcessId(processContext));
		// A protocol's hash follows its lines, so it is removed by identity, not by its hash.
		this.removeIf(cached -> cached == protocol);
	}

}
