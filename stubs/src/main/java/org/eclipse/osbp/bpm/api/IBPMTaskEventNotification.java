// Stand-in for the platform's task event subscriber (org.eclipse.osbp.bpm.api.IBPMTaskEventNotification).
package org.eclipse.osbp.bpm.api;

public interface IBPMTaskEventNotification {
	void notifyTaskEvent(BPMTaskEventType type, BPMTaskUserEvent event);

	void notifyProcessCompletedEvent();
}
