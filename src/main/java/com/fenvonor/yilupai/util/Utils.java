/*
 * Reads the device's per-app heap budget in megabytes from ActivityManager; callers use it to size
 * memory caches as a fraction of that budget.
 */
package com.fenvonor.yilupai.util;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {
	/** The memory class of this device in megabytes, as the ActivityManager reports it. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
	}
}
