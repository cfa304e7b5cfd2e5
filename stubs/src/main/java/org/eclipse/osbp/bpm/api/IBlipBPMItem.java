// Stand-in for the platform's process item API (org.eclipse.osbp.bpm.api.IBlipBPMItem).
package org.eclipse.osbp.bpm.api;

public interface IBlipBPMItem {
	String getBlipId();

	String getBpmId();
}
