// Stand-in for the platform's process protocol API (org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol).
package org.eclipse.osbp.bpm.api;

import java.util.Map;
import java.util.Set;

public interface IBlipBPMProcessProtocol extends Map<Long, String> {
	void addToProtocol(long actualProcessId, String line, IBlipBPMProcessProtocol toBeMerged);

	String processIdsAsString();

	boolean containsProcessId(long searchProcessId);

	Set<Long> getProcessIds();

	void updateProcessId(long processId);
}
