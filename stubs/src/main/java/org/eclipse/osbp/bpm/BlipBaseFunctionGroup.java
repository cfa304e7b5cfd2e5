// Stand-in for the platform's base of process function groups (org.eclipse.osbp.bpm.BlipBaseFunctionGroup).
package org.eclipse.osbp.bpm;

import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocolCache;

public class BlipBaseFunctionGroup {
	private static IBlipBPMProcessProtocolCache protocolCache;

	public static void setProtocolCache(IBlipBPMProcessProtocolCache cache) {
		protocolCache = cache;
	}

	/** Adds a line to the protocol of the process that kcontext runs in. */
	public static void addToProtocol(Object kcontext, String line) {
		if (protocolCache != null) {
			protocolCache.addToProtocol(kcontext, line);
		}
	}
}
