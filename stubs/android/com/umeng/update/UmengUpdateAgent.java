/*
 * Stand-in of the Umeng update SDK for this project; not the real SDK.
 * No update service is reachable here, so no newer version is ever known.
 */
package com.umeng.update;

import android.content.Context;
import android.widget.Toast;

public class UmengUpdateAgent {

	/** Automatic check: silent when there is nothing newer. */
	public static void update(Context context) {
	}

	/** The user's own check: says that this is the newest known version. */
	public static void forceUpdate(Context context) {
		Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
	}
}
