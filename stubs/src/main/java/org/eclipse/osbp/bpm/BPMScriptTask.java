// Stand-in for the platform's script task item (org.eclipse.osbp.bpm.BPMScriptTask).
package org.eclipse.osbp.bpm;

public class BPMScriptTask extends BPMItem {
	private final String function;

	public BPMScriptTask(String blipId, String bpmId, String function) {
		super(blipId, bpmId);
		this.function = function;
	}

	public String getFunction() {
		return function;
	}
}
