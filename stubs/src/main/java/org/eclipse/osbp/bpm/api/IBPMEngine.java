// Stand-in for the platform's BPM engine service API (org.eclipse.osbp.bpm.api.IBPMEngine).
package org.eclipse.osbp.bpm.api;

import java.util.Arrays;
import java.util.Map;

public interface IBPMEngine {

	void initBPMUsers();

	void addTaskEventListener(Object listener);

	void removeTaskEventListener(Object listener);

	void addProcessEventListener(Object listener);

	void removeProcessEventListener(Object listener);

	Object getProcessInstance(Object taskInformationObject);

	void setProcessMetadata(Object processInstanceObject, String variable, Object value);

	Object getProcessMetadata(Object processInstanceObject, String variable);

	void setProcessVariable(Object processInstanceObject, String variable, Object value);

	Object getProcessVariable(Object processInstanceObject, String variable);

	Map<String, Object> getProcessVariables(Object processInstanceObject);

	Object getVariable(Object kcontext, String variable, Object defaultValue);

	void setVariable(Object kcontext, String variable, Object value);

	/** One error of the knowledge builder: the resource it came from, its lines, severity and text. */
	class BPMError {
		private final String resource;
		private final int[] lines;
		private final int severity;
		private final String message;

		public BPMError(String resource, int[] lines, int severity, String message) {
			this.resource = resource;
			this.lines = lines;
			this.severity = severity;
			this.message = message;
		}

		@Override
		public String toString() {
			return resource + " " + Arrays.toString(lines) + " severity " + severity + ": " + message;
		}
	}
}
