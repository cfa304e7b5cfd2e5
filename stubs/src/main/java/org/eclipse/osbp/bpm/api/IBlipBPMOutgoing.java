// Stand-in for the platform's gateway outgoing API (org.eclipse.osbp.bpm.api.IBlipBPMOutgoing).
package org.eclipse.osbp.bpm.api;

public interface IBlipBPMOutgoing extends IBlipBPMItem {
	int getPriority();

	String getTestFunction();
}
