// Stand-in for the platform's process protocol cache API (org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocolCache).
package org.eclipse.osbp.bpm.api;

public interface IBlipBPMProcessProtocolCache {
	IBlipBPMProcessProtocol addToProtocol(Object context, String line);

	void removeFromCache(Object processContext);
}
