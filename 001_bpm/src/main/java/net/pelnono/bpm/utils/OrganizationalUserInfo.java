/*
 * Builds every answer from ids alone: a display name is the entity's own id, a group's members
 * come from the group-to-users map that BPMEngine holds statically, and every entity gets the same
 * fixed locale.
 */
package net.pelnono.bpm.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.pelnono.bpm.BPMEngine;

import org.jbpm.task.Group;
import org.jbpm.task.OrganizationalEntity;
import org.jbpm.task.User;
import org.jbpm.task.UserInfo;

/**
 * Answers the task service's questions about users and groups from BPMEngine's maps. The user
 * data holds no e-mail addresses.
 */
public class OrganizationalUserInfo implements UserInfo {

	@Override
	public String getDisplayName(OrganizationalEntity entity) {
		return entity.getId();
	}

	@Override
	public Iterator<OrganizationalEntity> getMembersForGroup(Group group) {
		List<OrganizationalEntity> members = new ArrayList<OrganizationalEntity>();
		// A group missing from the map yields an empty iterator rather than null, and each user id
		// listed for the group becomes a new User entity.
		List<String> users = BPMEngine.getUsersByGroup().get(group.getId());
		if (users != null) {
			for (String user : users) {
				members.add(new User(user));
			}
		}
		return members.iterator();
	}

	@Override
	public boolean hasEmail(Group group) {
		return false;
	}

	@Override
	public String getEmailForEntity(OrganizationalEntity entity) {
		return null;
	}

	@Override
	public String getLanguageForEntity(OrganizationalEntity entity) {
		return "en-US";
	}
}
