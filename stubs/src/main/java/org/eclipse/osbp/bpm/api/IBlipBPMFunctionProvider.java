// Stand-in for the platform's process provider API (org.eclipse.osbp.bpm.api.IBlipBPMFunctionProvider).
package org.eclipse.osbp.bpm.api;

import java.util.Map;

public interface IBlipBPMFunctionProvider {
	/** The processes this provider ships, keyed by process id. */
	Map<String, IBlipBPMStartInfo> getBpmns();
}
