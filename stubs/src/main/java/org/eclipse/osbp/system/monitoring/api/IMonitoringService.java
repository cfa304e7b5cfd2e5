// Stand-in for the platform's monitoring service API (org.eclipse.osbp.system.monitoring.api.IMonitoringService).
package org.eclipse.osbp.system.monitoring.api;

public interface IMonitoringService {
	enum MonitorStatus {
		STARTING, INPROGRESS, ERROR
	}
}
