// Stand-in for the platform's configuration service binder (org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder).
package org.eclipse.osbp.system.configuration.api;

import java.util.List;

public class ConfigurationServiceBinder {
	private static IConfigurationService configurationService;

	public static IConfigurationService getConfigurationService() {
		return configurationService;
	}

	public static void bindConfigurationService(IConfigurationService service) {
		configurationService = service;
	}

	public static void unbindConfigurationService(IConfigurationService service) {
		configurationService = null;
	}

	/** The first value of the key, or the default when no service is bound or the key is unset. */
	public static String getConfigurationString(String section, String key, String defaultValue) {
		if (configurationService == null) {
			return defaultValue;
		}
		List<String> values = configurationService.getConfigurationStrings(section, key);
		return values == null || values.isEmpty() ? defaultValue : values.get(0);
	}

	public static int getConfigurationInteger(String section, String key, int defaultValue) {
		return Integer.parseInt(getConfigurationString(section, key, Integer.toString(defaultValue)));
	}

	public static boolean getConfigurationBoolean(String section, String key, boolean defaultValue) {
		return Boolean.parseBoolean(getConfigurationString(section, key, Boolean.toString(defaultValue)));
	}
}
