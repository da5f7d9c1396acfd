/*
 * Logs any uncaught exception with the package name, then hands it to whichever default handler
 * was set when this singleton was built.
 */
package com.velderia.util;

import android.content.Context;
import android.util.Log;

/**
 * 记下未捕获的异常，再交给原来的处理器
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "MyCrashHandler";
	private static MyCrashHandler instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private MyCrashHandler(Context context) {
		this.context = context;
		// Captured once; whatever handler is the default at first getInstance is the one delegated
		// to.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; later context arguments are
	 * ignored.
	 */
	public static synchronized MyCrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new MyCrashHandler(context);
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "程序异常退出：" + context.getPackageName(), ex);
		if (defaultHandler != null) {
			// Delegating keeps the previous handler's behaviour; with none, the exception is only
			// logged.
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
