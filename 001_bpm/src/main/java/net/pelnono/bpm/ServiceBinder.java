/*
 * Keeps an optionally bound configuration service in a static field, which the OSGi component
 * runtime sets and clears through the bind and unbind methods. It also offers static getters for
 * BPM engine settings. Each getter starts from the ProductConfiguration value and asks
 * ConfigurationServiceBinder for an override in the "BPM" section, using that value as the
 * default. Most getters ask only when a service is bound, but the server IP getter always asks.
 * writeMonitor reports task operations to the monitoring service.
 */
package net.pelnono.bpm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osbp.bpm.api.BPMOperation;
import org.eclipse.osbp.preferences.ProductConfiguration;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.eclipse.osbp.system.monitoring.api.IMonitoringService;
import org.eclipse.osbp.system.monitoring.api.MonitoringServiceBinder;
import org.jbpm.task.I18NText;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads data which can be configured at central place.
 *
 */
@Component
public class ServiceBinder{
	
	private static Logger LOGGER = LoggerFactory.getLogger(ServiceBinder.class.getName());
    private static IMonitoringService monitoringService;
    /**
     * This field is static so that the static getters can check whether a service is bound. bind
     * and unbind write it while holding the instance lock, but the getters read it without that
     * lock.
     */
    private static IConfigurationService configurationService;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public synchronized void bindConfigurationService(IConfigurationService configurationService) {
		ServiceBinder.configurationService = configurationService;
		LOGGER.debug("ConfigurationService bound");
	}

	/**
	 * Clears the field whichever service instance is passed in.
	 */
	public synchronized void unbindConfigurationService(IConfigurationService configurationService) {
		ServiceBinder.configurationService = null;
		LOGGER.debug("ConfigurationService unbound");
	}
    
	/**
	 * taskNames must contain at least one entry; only the text of the first entry is reported as
	 * the task name.
	 */
	public static void writeMonitor(BPMOperation action, List<I18NText> taskNames, long taskId, String username) {
		String taskName = taskNames.get(0).getText();
		List<String> values = new ArrayList<String>();
		values.add(action.name());
		IMonitoringService.MonitorStatus status = IMonitoringService.MonitorStatus.INPROGRESS;
		// action must not be null, since a switch on null throws. Only Start maps to
		// STARTING; every other action reports INPROGRESS.
		switch(action) {
		case Start: status = IMonitoringService.MonitorStatus.STARTING;
		}
		// The values list holds only the action name.
		MonitoringServiceBinder.updateMonitor("BPM", "Engine", taskName, username, status, values);
	}    
    
	public static String getBpmServerIp() {
		String bpmServerIp = ProductConfiguration.getBpmServerIp();
		// Queried whether or not a configuration service is bound, with the product value as the
		// default.
		bpmServerIp = ConfigurationServiceBinder.getConfigurationString("BPM", "ServerIp", bpmServerIp);
		return bpmServerIp;
	}

	public static int getBpmServerPort() {
		int bpmServerPort = ProductConfiguration.getBpmServerPort();
		if (configurationService != null) {
			bpmServerPort = ConfigurationServiceBinder.getConfigurationInteger("BPM", "ServerPort", bpmServerPort);
		}
		return bpmServerPort;
	}

	/**
	 * Returns null when no service is bound or when the configured value is "not set". An empty
	 * product value defaults to "not set", so if the store has no entry the result is null.
	 * Otherwise it returns all configured strings.
	 */
	public static List<String> getBPMInitialProcesses() {
		List<String> resultList = null;
		String result = null;
		if (configurationService != null) {
			String bpmInitialProcess = ProductConfiguration.getBpmInitialProcess();
			if (bpmInitialProcess == null || bpmInitialProcess.isEmpty()) {
				bpmInitialProcess = "not set";
			}
			result = ConfigurationServiceBinder.getConfigurationString("BPM", "InitialProcess", bpmInitialProcess);
			if(!"not set".equals(result)) {
				// The single-string lookup above only decides whether to fetch; the list itself is
				// read straight from the configuration service.
				resultList = ConfigurationServiceBinder.getConfigurationService().getConfigurationStrings("BPM", "InitialProcess");
			}
		}
		return resultList;
	}

	public static int getBpmResponseTimeout() {
		int bpmResponseTimeout = ProductConfiguration.getBpmResponseTimeout();
		if (configurationService != null) {
			bpmResponseTimeout = ConfigurationServiceBinder.getConfigurationInteger("BPM", "ResponseTimeout", bpmResponseTimeout);
		}
		return bpmResponseTimeout;
	}

	public static boolean isBpmEngineLogging() {
		boolean bpmEngineLogging = ProductConfiguration.isBpmEngineLogging();
		if (configurationService != null) {
			bpmEngineLogging = ConfigurationServiceBinder.getConfigurationBoolean("BPM", "EngineLogging", bpmEngineLogging);
		}
		return bpmEngineLogging;
	}

	public static String getBpmEnginePersistenceUnit() {
		String bpmEnginePersistenceUnit = ProductConfiguration.getBpmEnginePersistenceUnit();
		if (configurationService != null) {
			bpmEnginePersistenceUnit = ConfigurationServiceBinder.getConfigurationString("BPM", "PersistenceUnit", bpmEnginePersistenceUnit);
		}
		return bpmEnginePersistenceUnit;
	}

	public static boolean isBpmEngineHibernateShowSql() {
		boolean hibernateShowSql = ProductConfiguration.isBpmEngineHibernateShowSql();
		if (configurationService != null) {
			hibernateShowSql = ConfigurationServiceBinder.getConfigurationBoolean("BPM", "HibernateShowSql", hibernateShowSql);
		}
		return hibernateShowSql;
	}
}
