/*
 * Stand-in for the analytics SDK's MobclickAgent (the real SDK is not served on Maven Central).
 * It records nothing and sends nothing; it only lets the activities' calls run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
