// Stand-in for the platform's gateway outgoing (org.eclipse.osbp.bpm): bpmId is the sequence flow's BPMN id.
package org.eclipse.osbp.bpm;

import org.eclipse.osbp.bpm.api.IBlipBPMOutgoing;

public class BPMOutgoing extends BPMItem implements IBlipBPMOutgoing {
	private final int priority;
	private final String testFunction;

	public BPMOutgoing(String blipId, String bpmId, int priority, String testFunction) {
		super(blipId, bpmId);
		this.priority = priority;
		this.testFunction = testFunction;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public String getTestFunction() {
		return testFunction;
	}
}
