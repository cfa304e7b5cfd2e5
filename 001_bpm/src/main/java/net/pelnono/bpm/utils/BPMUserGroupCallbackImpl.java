/*
 * Answers jBPM task identity queries from the user and group maps held by BPMEngine. A user exists
 * when it is a key of the groups-by-user map, and a group exists when it is a key of the
 * users-by-group map. Group lookup falls back to the caller's list.
 */
package net.pelnono.bpm.utils;

import java.util.ArrayList;
import java.util.List;

import net.pelnono.bpm.BPMEngine;

import org.jbpm.task.identity.UserGroupCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BPMUserGroupCallbackImpl implements UserGroupCallback {
	
	private static final Logger log = LoggerFactory.getLogger(BPMUserGroupCallbackImpl.class);

	@Override
	public boolean existsUser(String userId) {
		boolean exists = BPMEngine.getGroupsByUser().containsKey(userId);
		log.debug("user " + userId + (exists ? " exists" : " invalid"));
		return exists;
	}

	@Override
	public boolean existsGroup(String groupId) {
		boolean exists = BPMEngine.getUsersByGroup().containsKey(groupId);
		log.debug("group " + groupId + (exists ? " exists" : " invalid"));
		return exists;
	}

	@Override
	public List<String> getGroupsForUser(String userId, List<String> groupIds, List<String> allExistingGroupIds) {

		// A known user gets the stored list itself rather than a copy, so changes the caller makes
		// reach the engine's map.
		if (BPMEngine.getGroupsByUser().containsKey(userId)) {
			ArrayList<String> groups = BPMEngine.getGroupsByUser().get(userId);
			log.debug("groups for user " + userId + " " + String.join(",", groups));
			return groups;
		}
		// For an unknown user, the caller's group ids are copied into a new list and returned.
		if (groupIds != null) {
			List<String> retList = new ArrayList<String>(groupIds);
			log.debug("all groups for user " + userId + String.join(",", retList));
			return retList;
		}
		// Returns an empty list, not null, when neither source has groups.
		log.debug("no groups found for user " + userId);
		return new ArrayList<String>();
	}
}
