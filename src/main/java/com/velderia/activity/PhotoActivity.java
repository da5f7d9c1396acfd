/*
 * Groups the device's pictures into albums through AlbumHelper and shows them in a grid, each cell
 * drawn by BucketAdapter. A tap passes that album's image list to ImageGridActivity and finishes
 * this screen at once, so backing out of the grid skips the album list.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderia.util.AlbumHelper;
import com.velderia.util.ImageBucket;

import java.io.Serializable;
import java.util.List;

/**
 * 相册列表。点一个相册打开 ImageGridActivity 选图，本页随即关闭。
 */
public class PhotoActivity extends BaseActivity {
	private List<ImageBucket> dataList;
	private GridView gridView;
	private AlbumHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_photo);
		// init must come before getImagesBucketList, and it is given the application context
		// rather than this activity.
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		// 每次重新读取，刚拍的照片也在里面
		dataList = helper.getImagesBucketList(true);

		back_img = (ImageView) findViewById(R.id.photo_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new BucketAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getContext(), ImageGridActivity.class);
				intent.putExtra(ImageGridActivity.EXTRA_IMAGE_LIST,
						(Serializable) dataList.get(position).imageList);
				startActivity(intent);
				// Finishing right after startActivity keeps the album list out of the back stack.
				PhotoActivity.this.finish();
			}
		});
	}

	/**
	 * One cell per album: its first picture, its name and how many pictures it holds.
	 */
	private class BucketAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// dataList is filled in onCreate before the adapter is set, so it is never null here.
			return dataList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused once inflated, so every field below is set again on each call to
			// avoid showing another album's name, count or picture.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_image_bucket, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView count = (TextView) convertView.findViewById(R.id.count);
			ImageBucket bucket = dataList.get(position);
			name.setText(bucket.bucketName);
			count.setText("" + bucket.count);
			// The first picture's thumbnail stands for the album. decodeSmall decodes it again on
			// every call.
			image.setImageBitmap(decodeSmall(bucket.imageList.get(0).thumbnailPath));
			return convertView;
		}
	}

	// 缩小后解码，宽高不超过约 200 像素
	private Bitmap decodeSmall(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first decode reads only the size, filling outWidth and outHeight without allocating
		// pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// Doubles scale until both sides fit within 200. For example, 1600×1200 gives 2, 4, then
		// 8, which decodes to 200×150. A missing file leaves the sizes at -1, so scale stays 1 and
		// the second decode returns null.
		while (opts.outWidth / scale > 200 || opts.outHeight / scale > 200) {
			scale *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, opts);
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
