/*
 * A value key made of an app id and a user id. Equality compares both strings by content, and null
 * matches only null. The hash is built from the same pair, so equal keys hash alike.
 */
package com.valvobex.general;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * A user by app id and user id; either may be null.
 */
public class ValvobexUserIdentifier {

	public String appId;
	public String userId;

	public ValvobexUserIdentifier(String appId, String userId) {
		this.appId = appId;
		this.userId = userId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValvobexUserIdentifier)) {
			return false;
		}
		ValvobexUserIdentifier other = (ValvobexUserIdentifier) o;
		return TextUtils.equals(appId, other.appId) && TextUtils.equals(userId, other.userId);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode counts a null element as 0, so null fields hash without error.
		return Arrays.hashCode(new String[] { appId, userId });
	}

}
