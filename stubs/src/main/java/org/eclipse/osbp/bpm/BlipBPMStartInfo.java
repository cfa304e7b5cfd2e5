// Stand-in for the platform's process description (org.eclipse.osbp.bpm): the items are found by their bpm id.
package org.eclipse.osbp.bpm;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.osbp.bpm.api.IBlipBPMItem;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.IBlipBPMUserTask;

public class BlipBPMStartInfo implements IBlipBPMStartInfo {
	private final String resourceName;
	private final String workloadDtoFqn;
	private final String functionGroupFqn;
	private final Map<String, IBlipBPMItem> items = new HashMap<>();

	public BlipBPMStartInfo(String resourceName, String workloadDtoFqn, String functionGroupFqn, IBlipBPMItem... items) {
		this.resourceName = resourceName;
		this.workloadDtoFqn = workloadDtoFqn;
		this.functionGroupFqn = functionGroupFqn;
		for (IBlipBPMItem item : items) {
			this.items.put(item.getBpmId(), item);
		}
	}

	@Override
	public String getResourceName() {
		return resourceName;
	}

	@Override
	public String getWorkloadDtoFqn() {
		return workloadDtoFqn;
	}

	@Override
	public String getFunctionGroupFqn() {
		return functionGroupFqn;
	}

	@Override
	public IBlipBPMItem getBpmItemForBpmId(String bpmId) {
		return items.get(bpmId);
	}

	@Override
	public IBlipBPMUserTask getBpmHumanTaskForBpmId(String bpmId) {
		IBlipBPMItem item = items.get(bpmId);
		return item instanceof IBlipBPMUserTask ? (IBlipBPMUserTask) item : null;
	}
}
