// Stand-in for the platform's process permissions API (org.eclipse.osbp.ui.api.useraccess.IBlipProcessPermissions).
package org.eclipse.osbp.ui.api.useraccess;

import java.util.List;

public interface IBlipProcessPermissions {
	List<String> getHumanTaskExecutableRoles(String blipProcessName, String blipHumanTaskName);
}
