// Stand-in for the platform's human task item API (org.eclipse.osbp.bpm.api.IBlipBPMUserTask).
package org.eclipse.osbp.bpm.api;

public interface IBlipBPMUserTask extends IBlipBPMItem {
	String getOnEntryFunction();

	String getOnExitFunction();
}
