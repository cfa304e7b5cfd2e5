// Stand-in for the platform's user access service API (org.eclipse.osbp.ui.api.useraccess.IUserAccessService).
package org.eclipse.osbp.ui.api.useraccess;

import java.util.List;
import java.util.Map;

import org.eclipse.osbp.ui.api.complexdatacontainer.IComplexDataContainerChangedListener;

public interface IUserAccessService {
	void addComplexDataContainerChangedListener(IComplexDataContainerChangedListener listener);

	void removeComplexDataContainerChangedListener(IComplexDataContainerChangedListener listener);

	/** The roles of every user account, keyed by user name. */
	Map<String, List<String>> getAllUserAccountRoles();

	IBlipProcessPermissions getBlipProcessPermissions();
}
