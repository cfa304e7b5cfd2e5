// Stand-in for the platform's function library package marker (org.eclipse.osbp.ui.api.functionlibrary).
package org.eclipse.osbp.ui.api.functionlibrary;

public interface IFunctionLibraryPackage {
}
