// Stand-in for the platform's persistence service API (org.eclipse.osbp.core.api.persistence.IPersistenceService).
package org.eclipse.osbp.core.api.persistence;

import javax.sql.CommonDataSource;

public interface IPersistenceService {
	CommonDataSource getDataSource(String jndiName);
}
