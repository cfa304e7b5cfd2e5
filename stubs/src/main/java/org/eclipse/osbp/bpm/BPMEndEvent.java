// Stand-in for the platform's end event item (org.eclipse.osbp.bpm.BPMEndEvent).
package org.eclipse.osbp.bpm;

public class BPMEndEvent extends BPMItem {
	private final boolean terminatesProcess;

	public BPMEndEvent(String blipId, String bpmId, boolean terminatesProcess) {
		super(blipId, bpmId);
		this.terminatesProcess = terminatesProcess;
	}

	public boolean isTerminatesProcess() {
		return terminatesProcess;
	}
}
