// Stand-in for the platform's task event (org.eclipse.osbp.bpm.api.BPMTaskUserEvent).
package org.eclipse.osbp.bpm.api;

public class BPMTaskUserEvent {
	private final long taskId;
	private final String userId;
	private final int sessionId;

	public BPMTaskUserEvent(long taskId, String userId, int sessionId) {
		this.taskId = taskId;
		this.userId = userId;
		this.sessionId = sessionId;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getUserId() {
		return userId;
	}

	public int getSessionId() {
		return sessionId;
	}
}
