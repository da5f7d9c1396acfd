/*
 * Deletes files from the app's cache directory, walking down through subfolders.
 */
package com.velderia.util;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存
 */
public class DataCleanManager {

	/** 清除本应用内部缓存 (/data/data/<包名>/cache) */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/** 删除目录下的文件（含子目录里的，如 volley/），目录本身保留 */
	public static void deleteFilesByDirectory(File directory) {
		// A null, missing or non-directory argument is ignored.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			// listFiles returns null on an I/O error, so that level is skipped.
			if (files != null) {
				for (File item : files) {
					// Subfolders are emptied but not removed; failed deletes are ignored.
					if (item.isDirectory()) deleteFilesByDirectory(item);
					else item.delete();
				}
			}
		}
	}
}
