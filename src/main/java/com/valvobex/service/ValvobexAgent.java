/*
 * Tracks the open chat in one static field that every instance shares. It lets callers check a
 * user against that chat and send a broadcast that refreshes the app's screens. start must come
 * before updateNow, because the broadcast uses the stored context, and stop clears that context.
 */
package com.valvobex.service;

import android.content.Context;
import android.content.Intent;

import com.valvobex.general.ValvobexUserIdentifier;

/**
 * The SDK's record of the chat that the user has open.
 */
public class ValvobexAgent {

	/**
	 * volatile, so that a check on another thread sees the value most recently set.
	 */
	private static volatile ValvobexUserIdentifier openChat;

	private Context context;

	/** Called by the app's chat screen when it shows a chat, with nulls when it closes. */
	public static void setOpenChat(String appId, String userId) {
		// A null userId means no chat is open, whatever appId is.
		openChat = userId == null ? null : new ValvobexUserIdentifier(appId, userId);
	}

	public void start(Context c) {
		context = c;
	}

	public boolean queryIsInChatWithUser(String appId, String userId) {
		// equals returns false against null, so when no chat is open this is always false.
		return new ValvobexUserIdentifier(appId, userId).equals(openChat);
	}

	/** Tells the app's open screens to refresh. */
	public void updateNow() {
		context.sendBroadcast(new Intent("com.valvobex.service.UPDATE").setPackage(context.getPackageName()));
	}

	public void stop() {
		context = null;
	}

}
