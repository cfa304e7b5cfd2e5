/*
 * Supplies one shared permissions object that answers every process start and human task query
 * with the same one-element group list "Users", whatever names are asked about.
 */
package net.pelnono.bpm.handler;

import java.util.Arrays;
import java.util.List;

import org.eclipse.osbp.ui.api.useraccess.IBlipProcessPermissions;

public class DefaultBlipProcessPermissions implements IBlipProcessPermissions {

	/**
	 * Fixed-size list, and this one instance is returned to every caller.
	 */
	private final static List<String> DEFAULT_GROUP_IDS = Arrays.asList("Users");
	public static final DefaultBlipProcessPermissions INSTANCE = new DefaultBlipProcessPermissions();

	private DefaultBlipProcessPermissions() {}

	public final List<String> getProcessStartableRoles(String blipProcessName) {
		return DEFAULT_GROUP_IDS;
	}

	@Override
	public final List<String> getHumanTaskExecutableRoles(String blipProcessName, String blipHumanTaskName) {
		return DEFAULT_GROUP_IDS;
	}

}
