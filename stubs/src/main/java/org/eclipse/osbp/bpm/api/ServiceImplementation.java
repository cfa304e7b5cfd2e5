// Stand-in for the platform's service task implementations (org.eclipse.osbp.bpm.api).
package org.eclipse.osbp.bpm.api;

public enum ServiceImplementation {
	JAVA, WEB_SERVICE, FUNCTION_LIBRARY
}
