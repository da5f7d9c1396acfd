/*
 * Shrinks large images on load by reading the bounds first, then decoding with a power-of-two
 * sample size.
 */
package com.velderia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片缩小
 */
public class Bimp {
	/** 长边不超过这个像素 */
	private static final int MAX_SIZE = 1000;

	/** Decodes the image at path, scaled down by powers of two until both sides fit MAX_SIZE. */
	public static Bitmap revitionImageSize(String path) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only pass; this consumes the stream, so a new one is opened for the real decode.
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int i = 0;
		// Example: 3000x2000 gives 1500x1000 at i=1, which is still too large, then 750x500 at
		// i=2, so the sample size is 4.
		while ((options.outWidth >> i) > MAX_SIZE || (options.outHeight >> i) > MAX_SIZE) {
			i++;
		}
		in = new BufferedInputStream(new FileInputStream(path));
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		// Returns null when the file cannot be decoded as an image.
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
