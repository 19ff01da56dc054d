/*
 * Keeps an in-memory map from app id and user id to a user object, shared through the static
 * instance, so each pair maps to a single user until clear is called.
 */
package com.valvobex.utils;

import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.HashMap;
import java.util.Map;

public class ValvobexUserRepository {
	
	public static ValvobexUserRepository instance = new ValvobexUserRepository();

	/**
	 * Lookups build new identifiers, so ValvobexUserIdentifier must compare by app id and user id.
	 */
	private Map<ValvobexUserIdentifier, ValvobexUser> userMap = new HashMap<ValvobexUserIdentifier, ValvobexUser>();
	
	public ValvobexUser getUser(String appId, String userId) {
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(appId, userId);
		if (userMap.containsKey(userIdentifier)) {
			return userMap.get(userIdentifier);
		}
		// Unlike getOrCreateUser, an unknown pair gives null and nothing is stored.
		return null;
	}
	
	public ValvobexUser getOrCreateUser(String appId, String userId) {
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(appId, userId);
		if (userMap.containsKey(userIdentifier)) {
			return userMap.get(userIdentifier);
		} else {
			// The new empty user is stored before returning, so later calls for the same pair get
			// this same object.
			ValvobexUser u = new ValvobexUser();
			userMap.put(userIdentifier, u);
			return u;
		}
	}
	
	public void clear() {
		userMap.clear();
	}
	
	
}
