// Stand-in for the platform's data change listener API (org.eclipse.osbp.ui.api.complexdatacontainer).
package org.eclipse.osbp.ui.api.complexdatacontainer;

public interface IComplexDataContainerChangedListener {
	void complexDataContainerChanged();
}
