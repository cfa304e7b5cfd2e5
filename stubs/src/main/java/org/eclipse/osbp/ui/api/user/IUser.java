// Stand-in for the platform's user API (org.eclipse.osbp.ui.api.user.IUser).
package org.eclipse.osbp.ui.api.user;

public interface IUser {
	String getUserName();
}
