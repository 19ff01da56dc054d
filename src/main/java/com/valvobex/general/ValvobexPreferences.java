/*
 * Process-wide settings: appId and serverUrl are static, while the application data and the user
 * belong to the singleton instance. All of them are plain public fields with no locking.
 */
package com.valvobex.general;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexUser;

/**
 * The SDK's settings; the app fills them and nothing stores them.
 */
public class ValvobexPreferences {

	public static ValvobexPreferences instance = new ValvobexPreferences();

	public static String appId;
	/** Base URL of the Valvobex server, such as "https://localhost". */
	public static String serverUrl;

	public ValvobexApplicationData applicationData;
	public ValvobexUser user;

}
