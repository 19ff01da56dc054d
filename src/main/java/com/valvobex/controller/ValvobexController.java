/*
 * Entry point that keeps the application context and fills the server settings, then hands the
 * same context to the resource lookup. getAndroidIdHash reads the device's Android id through that
 * stored context, so init must run before it.
 */
package com.valvobex.controller;

import android.content.Context;
import android.provider.Settings;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ValvobexController {

	/**
	 * An eager singleton, shared by the whole process.
	 */
	public static ValvobexController instance = new ValvobexController();

	private Context context;

	/**
	 * The SDK's start: an app calls it first, in Application.onCreate.
	 */
	public void init(Context c, String appId, String serverUrl) {
		context = c.getApplicationContext();
		ValvobexPreferences.appId = appId;
		ValvobexPreferences.serverUrl = serverUrl;
		ValvobexResources.instance.initResourceIds(context);
	}

	/** The SHA-1 of the Android id, in lower-case hex. */
	public String getAndroidIdHash() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes());
			// BigInteger with signum 1 reads the digest as a positive number, and %040x pads it to
			// 40 hex digits, so a digest that starts with a zero byte still gives 40 digits.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
