// Stand-in for the platform's monitoring binder (org.eclipse.osbp.system.monitoring.api.MonitoringServiceBinder): logs each update.
package org.eclipse.osbp.system.monitoring.api;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringServiceBinder {
	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringServiceBinder.class);

	public static void updateMonitor(String system, String component, String item, String user,
			IMonitoringService.MonitorStatus status, List<String> values) {
		LOGGER.info("monitor {}/{}/{}/{} {} {}", new Object[] { system, component, item, user, status, values });
	}
}
