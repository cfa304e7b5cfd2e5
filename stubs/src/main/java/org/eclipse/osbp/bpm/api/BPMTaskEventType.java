// Stand-in for the platform's task event types (org.eclipse.osbp.bpm.api.BPMTaskEventType).
package org.eclipse.osbp.bpm.api;

public enum BPMTaskEventType {
	Create, Claim, Started, Stop, Release, Suspended, Resume, Skipped, Delegated, Forward, Complete, Fail;

	public String getValue() {
		return name();
	}
}
