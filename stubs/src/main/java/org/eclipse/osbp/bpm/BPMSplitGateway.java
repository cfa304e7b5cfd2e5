// Stand-in for the platform's split gateway item (org.eclipse.osbp.bpm.BPMSplitGateway).
package org.eclipse.osbp.bpm;

import java.util.Arrays;
import java.util.List;

import org.eclipse.osbp.bpm.api.IBlipBPMOutgoing;

public class BPMSplitGateway extends BPMItem {
	private final List<IBlipBPMOutgoing> outgoings;

	public BPMSplitGateway(String blipId, String bpmId, IBlipBPMOutgoing... outgoings) {
		super(blipId, bpmId);
		this.outgoings = Arrays.asList(outgoings);
	}

	public List<IBlipBPMOutgoing> getOutgoings() {
		return outgoings;
	}
}
