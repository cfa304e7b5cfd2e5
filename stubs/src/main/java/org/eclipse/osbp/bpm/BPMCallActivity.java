// Stand-in for the platform's call activity item (org.eclipse.osbp.bpm.BPMCallActivity).
package org.eclipse.osbp.bpm;

public class BPMCallActivity extends BPMItem {
	private final String onEntryFunction;
	private final String onExitFunction;

	public BPMCallActivity(String blipId, String bpmId, String onEntryFunction, String onExitFunction) {
		super(blipId, bpmId);
		this.onEntryFunction = onEntryFunction;
		this.onExitFunction = onExitFunction;
	}

	public String getOnEntryFunction() {
		return onEntryFunction;
	}

	public String getOnExitFunction() {
		return onExitFunction;
	}
}
