// Stand-in for the platform's task summary bean (org.eclipse.osbp.bpm.api.BPMTaskSummary).
package org.eclipse.osbp.bpm.api;

public class BPMTaskSummary {
	private long id;
	private long processInstanceId;
	private int processSessionId;
	private String processId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public int getProcessSessionId() {
		return processSessionId;
	}

	public void setProcessSessionId(int processSessionId) {
		this.processSessionId = processSessionId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
