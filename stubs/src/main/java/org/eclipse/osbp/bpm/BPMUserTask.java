// Stand-in for the platform's human task item (org.eclipse.osbp.bpm).
package org.eclipse.osbp.bpm;

import org.eclipse.osbp.bpm.api.IBlipBPMUserTask;

public class BPMUserTask extends BPMCallActivity implements IBlipBPMUserTask {
	public BPMUserTask(String blipId, String bpmId, String onEntryFunction, String onExitFunction) {
		super(blipId, bpmId, onEntryFunction, onExitFunction);
	}
}
