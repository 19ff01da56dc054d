/*
 * Keeps the application context once initResourceIds has run, and getResourceId asks that
 * package's resources for an id by its type/name string.
 */
package com.valvobex.general;

import android.content.Context;

/**
 * Looks the SDK's resources up by name, such as "drawable/valvobex_apps_star_full"; 0 when missing.
 */
public class ValvobexResources {

	public static ValvobexResources instance = new ValvobexResources();

	private Context context;

	public void initResourceIds(Context c) {
		context = c.getApplicationContext();
	}

	public static int getResourceId(String name) {
		// Before initResourceIds runs, context is null and this throws a NullPointerException.
		return instance.context.getResources().getIdentifier(name, null, instance.context.getPackageName());
	}

}
