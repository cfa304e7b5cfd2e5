// Stand-in for the platform's process item base (org.eclipse.osbp.bpm): an item's blip id and the BPMN name it is found by.
package org.eclipse.osbp.bpm;

import org.eclipse.osbp.bpm.api.IBlipBPMItem;

public abstract class BPMItem implements IBlipBPMItem {
	private final String blipId;
	private final String bpmId;

	protected BPMItem(String blipId, String bpmId) {
		this.blipId = blipId;
		this.bpmId = bpmId;
	}

	@Override
	public String getBlipId() {
		return blipId;
	}

	@Override
	public String getBpmId() {
		return bpmId;
	}
}
