/*
 * Plain holder for one image; isSelected is toggled in place by ImageGridAdapter, and Serializable
 * allows it to be put into intents.
 */
package com.velderia.util;

import java.io.Serializable;

/**
 * 相册里的一张图片
 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
