/*
 * Thin wrappers over android.util.Log that file every message under the one tag Valvobex.
 */
package com.valvobex.utils;

import android.util.Log;

public class ValvobexLogger {

	private static final String TAG = "Valvobex";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message, Throwable e) {
		Log.e(TAG, message, e);
	}

}
