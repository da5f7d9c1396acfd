/*
 * Plain holder filled by AlbumHelper; count there equals imageList's size.
 */
package com.velderia.util;

import java.util.List;

/**
 * 一个相册（图片文件夹）
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
