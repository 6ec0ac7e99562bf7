// Stand-in for AndEngine's Debug: logs errors to logcat.
package org.andengine.util.debug;

import android.util.Log;

public class Debug {
	private static final String TAG = "AndEngine";

	public static void e(final Throwable pThrowable) {
		Log.e(TAG, pThrowable.getMessage() == null ? "" : pThrowable.getMessage(), pThrowable);
	}
}
