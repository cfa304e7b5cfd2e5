// Stand-in for the platform's service task item API (org.eclipse.osbp.bpm.api.IBPMServiceTask).
package org.eclipse.osbp.bpm.api;

public interface IBPMServiceTask extends IBlipBPMItem {
	String getOnEntryFunction();

	String getOnExitFunction();

	ServiceImplementation getImplementation();

	ServiceExecutionMode getExecutionMode();

	int getTimeoutInSecs();

	String getFunctionLibraryClass();

	String getFunctionLibraryMethod();
}
