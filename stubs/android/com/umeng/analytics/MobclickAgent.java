/*
 * Stand-in of the Umeng analytics SDK for this project; not the real SDK.
 * No statistics service is rebuilt, so these calls record nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
