// Stand-in for the platform's configuration service: section S, key K is the settings entry "S/K", values comma-separated.
package stubs.platform;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osbp.system.configuration.api.IConfigurationService;

public class SettingsConfigurationService implements IConfigurationService {

	@Override
	public List<String> getConfigurationStrings(String section, String key) {
		List<String> values = new ArrayList<>();
		for (String value : Settings.get(section + "/" + key, "").split(",")) {
			if (!value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values;
	}
}
