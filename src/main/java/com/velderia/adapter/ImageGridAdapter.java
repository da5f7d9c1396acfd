/*
 * Grid adapter for choosing photos: each cell decodes a shrunken thumbnail, shows a mark when
 * chosen and toggles the choice on tap. The chosen flag lives on the ImageItem, so it survives
 * cell recycling, while the chosen paths are also kept in map in the order they were picked. The
 * limit is recomputed on each tap from BaseActivity.photoNum and the "img_size" preference;
 * hitting it sends empty message 0 to the Handler given at construction. After every accepted
 * change, the TextCallback gets the new count.
 */
package com.velderia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderia.activity.BaseActivity;
import com.velderia.activity.R;
import com.velderia.util.ImageItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册图片的网格：点一张选中或取消；最多选 photoNum 减去已有的张数
 */
public class ImageGridAdapter extends BaseAdapter {
	/** 缩略图边长 (px) 的上限 */
	private static final int THUMB_SIZE = 200;

	private Activity act;
	private List<ImageItem> dataList;
	private Handler mHandler;
	/**
	 * Optional; when null, selection changes are not reported.
	 */
	private TextCallback textcallback = null;
	/** 已选的图片：路径 → 路径 */
	public Map<String, String> map = new LinkedHashMap<String, String>();

	public interface TextCallback {
		public void onListen(int count);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		this.dataList = list;
		this.mHandler = mHandler;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty grid.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled cells are reused, so the bitmap, marks and click listener below are all
			// rebound for the current position.
			convertView = LayoutInflater.from(act).inflate(R.layout.item_image_grid, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		final ImageView selected = (ImageView) convertView.findViewById(R.id.isselected);
		final TextView text = (TextView) convertView.findViewById(R.id.item_image_grid_text);
		final ImageItem item = dataList.get(position);
		// Falls back to the full image path; the thumbnail is decoded again on every bind, with no
		// cache.
		image.setImageBitmap(decodeThumb(item.thumbnailPath != null ? item.thumbnailPath : item.imagePath));
		showSelected(item.isSelected, selected, text);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deselecting is always allowed, even when the limit has since dropped below the
				// current count.
				if (item.isSelected) {
					item.isSelected = false;
					map.remove(item.imagePath);
				} else if (map.size() < getLimit()) {
					item.isSelected = true;
					map.put(item.imagePath, item.imagePath);
				} else {
					// 已到上限
					mHandler.sendEmptyMessage(0);
					// Returning here skips both the mark refresh and the count callback, since
					// nothing changed.
					return;
				}
				showSelected(item.isSelected, selected, text);
				if (textcallback != null) {
					textcallback.onListen(map.size());
				}
			}
		});
		return convertView;
	}

	/** 还能选的张数：photoNum 减去表单已有的图片 */
	private int getLimit() {
		// A missing "img_size" counts as 0, allowing the full photoNum.
		int size = act.getSharedPreferences("kgg", Context.MODE_PRIVATE).getInt("img_size", 0);
		return BaseActivity.photoNum - size;
	}

	private void showSelected(boolean isSelected, ImageView selected, TextView text) {
		selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		text.setVisibility(isSelected ? View.VISIBLE : View.GONE);
	}

	private Bitmap decodeThumb(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Integer division against THUMB_SIZE; a 1000x800 image gives 500 at 2, 250 at 4, and
		// 125x100 at 8, so sample is 8.
		while (options.outWidth / sample > THUMB_SIZE || options.outHeight / sample > THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
