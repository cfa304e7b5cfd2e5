// Stand-in for the platform's product preferences (org.eclipse.osbp.preferences.ProductConfiguration): reads the settings file.
package org.eclipse.osbp.preferences;

import stubs.platform.Settings;

public class ProductConfiguration {

	public static String getBpmServerIp() {
		return Settings.get("bpmEngine/serverIp", "");
	}

	public static int getBpmServerPort() {
		return Integer.parseInt(Settings.get("bpmEngine/serverPort", "9123"));
	}

	public static int getBpmResponseTimeout() {
		return Integer.parseInt(Settings.get("bpmEngine/responseTimeout", "10000"));
	}

	public static String getBpmInitialProcess() {
		return Settings.get("bpmEngine/initialProcess", "");
	}

	public static boolean isBpmEngineLogging() {
		return Boolean.parseBoolean(Settings.get("bpmEngine/engineLogging", "false"));
	}

	public static String getBpmEnginePersistenceUnit() {
		return Settings.get("bpmEngine/persistenceUnit", "bpm");
	}

	public static boolean isBpmEngineHibernateShowSql() {
		return Boolean.parseBoolean(Settings.get("bpmEngine/hibernateShowSql", "false"));
	}

	public static String getBpmEngineHibernateSchemaName(String persistenceUnit) {
		return Settings.get("persistenceUnit/" + persistenceUnit + "/schemaName", "");
	}

	public static String getPersistenceUnitJndiName(String persistenceUnit) {
		return Settings.get("persistenceUnit/" + persistenceUnit + "/jndiName", persistenceUnit);
	}

	public static String getPersistenceUnitHibernateDialect(String persistenceUnit) {
		return Settings.get("persistenceUnit/" + persistenceUnit + "/hibernateDialect", "org.hibernate.dialect.H2Dialect");
	}

	public static String getPersistenceUnitEffectiveHibernateDdlGeneration(String persistenceUnit) {
		return Settings.get("persistenceUnit/" + persistenceUnit + "/ddlGeneration", "update");
	}
}
