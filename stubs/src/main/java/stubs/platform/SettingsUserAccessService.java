// Stand-in for the platform's user access service: the users and roles of the settings entries "user/<name>=<role>,...";
// it has no process permissions model.
package stubs.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osbp.ui.api.complexdatacontainer.IComplexDataContainerChangedListener;
import org.eclipse.osbp.ui.api.useraccess.IBlipProcessPermissions;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;

public class SettingsUserAccessService implements IUserAccessService {
	private final Map<String, List<String>> roles = new HashMap<>();
	private final List<IComplexDataContainerChangedListener> listeners = new ArrayList<>();

	public SettingsUserAccessService() {
		SettingsConfigurationService settings = new SettingsConfigurationService();
		for (String key : Settings.properties().stringPropertyNames()) {
			if (key.startsWith("user/")) {
				roles.put(key.substring(5), settings.getConfigurationStrings("user", key.substring(5)));
			}
		}
	}

	/** Sets a user's roles and tells the listeners that the user data changed. */
	public void setUserRoles(String user, List<String> userRoles) {
		synchronized (this) {
			roles.put(user, userRoles);
		}
		for (IComplexDataContainerChangedListener listener : new ArrayList<>(listeners)) {
			listener.complexDataContainerChanged();
		}
	}

	@Override
	public void addComplexDataContainerChangedListener(IComplexDataContainerChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeComplexDataContainerChangedListener(IComplexDataContainerChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized Map<String, List<String>> getAllUserAccountRoles() {
		return new HashMap<>(roles);
	}

	@Override
	public IBlipProcessPermissions getBlipProcessPermissions() {
		return null;
	}
}
