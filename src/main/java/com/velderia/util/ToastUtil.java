/*
 * Shows msg as a short-duration Toast on the given context.
 */
package com.velderia.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 短提示
 */
public class ToastUtil {

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
