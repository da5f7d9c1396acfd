/*
 * A process-wide singleton that queries the shared image store and groups images by their folder
 * display name. init must supply a context before the first query, since cr is used there. The
 * grouped result is cached until a call asks for refresh.
 */
package com.velderia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 读取手机里的图片，按文件夹分组
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private ContentResolver cr;
	/**
	 * Insertion order keeps the buckets in the order their first image came from the cursor.
	 */
	private HashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();
	private boolean hasBuildImagesBucketList = false;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the first context's resolver is kept; later init calls are ignored.
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	/** 相册列表；refresh 为 true 时重新读取 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		// A new list each call, but the ImageBucket objects inside are the cached ones.
		return new ArrayList<ImageBucket>(bucketList.values());
	}

	private void buildImagesBucketList() {
		// Cleared first so a rebuild does not add images twice.
		bucketList.clear();
		String[] columns = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// No filter or sort order: every external image, in the provider's default order.
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		// A null cursor leaves the list empty but still marks it as built.
		if (cur != null) {
			try {
				int idIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int dataIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int bucketIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cur.moveToNext()) {
					String name = cur.getString(bucketIndex);
					// Images whose folder name is null are grouped together under a null key.
					ImageBucket bucket = bucketList.get(name);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = name;
						bucket.imageList = new ArrayList<ImageItem>();
						bucketList.put(name, bucket);
					}
					ImageItem item = new ImageItem();
					item.imageId = cur.getString(idIndex);
					item.imagePath = cur.getString(dataIndex);
					// The thumbnail path is the original file, so callers decode it at their own
					// size.
					item.thumbnailPath = item.imagePath;
					bucket.imageList.add(item);
					bucket.count++;
				}
			} finally {
				// Closed even if a column lookup throws.
				cur.close();
			}
		}
		hasBuildImagesBucketList = true;
	}
}
