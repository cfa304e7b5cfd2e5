// Stand-in for the platform's naming convention (org.eclipse.osbp.bpm.NamingConvention).
package org.eclipse.osbp.bpm;

public class NamingConvention {
	/** The name with every character that can't stand in a Java identifier replaced by '_'; null gives "". */
	public static String getBpmItemRecommendedName(String name) {
		return name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_]", "_");
	}
}
