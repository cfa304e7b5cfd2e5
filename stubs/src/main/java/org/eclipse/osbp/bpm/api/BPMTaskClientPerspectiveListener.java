// Stand-in for the platform's perspective listener (org.eclipse.osbp.bpm.api.BPMTaskClientPerspectiveListener).
package org.eclipse.osbp.bpm.api;

public interface BPMTaskClientPerspectiveListener {
	void openPerspective(BPMTaskSummary task);

	void closePerspective(BPMTaskSummary task);
}
