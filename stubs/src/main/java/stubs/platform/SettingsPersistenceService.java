// Stand-in for the platform's persistence service: a Bitronix pool over the JDBC URL "persistenceUnit/<jndiName>/jdbcUrl".
package stubs.platform;

import java.util.HashMap;
import java.util.Map;

import javax.sql.CommonDataSource;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;

import bitronix.tm.resource.jdbc.PoolingDataSource;
import bitronix.tm.resource.jdbc.lrc.LrcXADataSource;

public class SettingsPersistenceService implements IPersistenceService {
	private final Map<String, PoolingDataSource> dataSources = new HashMap<>();

	@Override
	public synchronized CommonDataSource getDataSource(String jndiName) {
		PoolingDataSource ds = dataSources.get(jndiName);
		if (ds == null) {
			ds = new PoolingDataSource();
			ds.setUniqueName(jndiName);
			ds.setClassName(LrcXADataSource.class.getName());
			ds.setMaxPoolSize(5);
			ds.setAllowLocalTransactions(true);
			ds.getDriverProperties().put("url", Settings.get("persistenceUnit/" + jndiName + "/jdbcUrl", ""));
			ds.getDriverProperties().put("driverClassName", Settings.get("persistenceUnit/" + jndiName + "/jdbcDriver", "org.h2.Driver"));
			ds.getDriverProperties().put("user", "sa");
			ds.getDriverProperties().put("password", "");
			ds.init();
			dataSources.put(jndiName, ds);
		}
		return ds;
	}
}
