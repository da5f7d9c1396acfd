/*
 * Holds one app-wide Volley queue; init must run before addRequest, or the queue is null.
 */
package com.velderia.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局的 Volley 请求队列
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	public static void init(Context context) {
		// Each call replaces the queue with a new one.
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static void addRequest(Request<?> request, Object tag) {
		if (tag != null) {
			// The tag lets the queue cancel a group of requests together with cancelAll(tag).
			request.setTag(tag);
		}
		mRequestQueue.add(request);
	}
}
