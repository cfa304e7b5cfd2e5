// Stand-in for the platform's process description API (org.eclipse.osbp.bpm.api.IBlipBPMStartInfo).
package org.eclipse.osbp.bpm.api;

public interface IBlipBPMStartInfo {
	String getResourceName();

	String getWorkloadDtoFqn();

	String getFunctionGroupFqn();

	IBlipBPMItem getBpmItemForBpmId(String bpmId);

	IBlipBPMUserTask getBpmHumanTaskForBpmId(String bpmId);
}
