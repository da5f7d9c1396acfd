/*
 * Stand-in of the Umeng feedback SDK for this project; not the real SDK.
 * The feedback service is not rebuilt, so there is nothing to sync and the feedback
 * screen says that it cannot reach its service.
 */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {

	private Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
		Toast.makeText(context, "无法连接反馈服务", Toast.LENGTH_SHORT).show();
	}
}
