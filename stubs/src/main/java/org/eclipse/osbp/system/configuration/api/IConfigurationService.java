// Stand-in for the platform's configuration service API (org.eclipse.osbp.system.configuration.api.IConfigurationService).
package org.eclipse.osbp.system.configuration.api;

import java.util.List;

public interface IConfigurationService {
	/** The values of a key in a section; empty when the key is unset. */
	List<String> getConfigurationStrings(String section, String key);
}
