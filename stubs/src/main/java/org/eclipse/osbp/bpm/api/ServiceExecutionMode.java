// Stand-in for the platform's service task execution modes (org.eclipse.osbp.bpm.api.ServiceExecutionMode).
package org.eclipse.osbp.bpm.api;

public enum ServiceExecutionMode {
	SYNC, ONEWAY, ASYNCHRON
}
