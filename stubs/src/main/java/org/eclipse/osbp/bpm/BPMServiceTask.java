// Stand-in for the platform's service task item (org.eclipse.osbp.bpm).
package org.eclipse.osbp.bpm;

import org.eclipse.osbp.bpm.api.IBPMServiceTask;
import org.eclipse.osbp.bpm.api.ServiceExecutionMode;
import org.eclipse.osbp.bpm.api.ServiceImplementation;

public class BPMServiceTask extends BPMCallActivity implements IBPMServiceTask {
	private final ServiceImplementation implementation;
	private final ServiceExecutionMode executionMode;
	private final int timeoutInSecs;
	private final String functionLibraryClass;
	private final String functionLibraryMethod;

	public BPMServiceTask(String blipId, String bpmId, String onEntryFunction, String onExitFunction,
			ServiceImplementation implementation, ServiceExecutionMode executionMode, int timeoutInSecs,
			String functionLibraryClass, String functionLibraryMethod) {
		super(blipId, bpmId, onEntryFunction, onExitFunction);
		this.implementation = implementation;
		this.executionMode = executionMode;
		this.timeoutInSecs = timeoutInSecs;
		this.functionLibraryClass = functionLibraryClass;
		this.functionLibraryMethod = functionLibraryMethod;
	}

	@Override
	public ServiceImplementation getImplementation() {
		return implementation;
	}

	@Override
	public ServiceExecutionMode getExecutionMode() {
		return executionMode;
	}

	@Override
	public int getTimeoutInSecs() {
		return timeoutInSecs;
	}

	@Override
	public String getFunctionLibraryClass() {
		return functionLibraryClass;
	}

	@Override
	public String getFunctionLibraryMethod() {
		return functionLibraryMethod;
	}
}
