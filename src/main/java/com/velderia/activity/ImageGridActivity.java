/*
 * Lets the user pick images from a grid built from a list passed in the Intent. The adapter holds
 * the chosen paths in its map and reports the count back to the button label. On confirm, each
 * chosen image is resized by Bimp and written as a JPEG under /sdcard/kgg. Its file path is then
 * stored in the "kgg" preferences under img_<n>, with img_size as the counter, until
 * BaseActivity.photoNum is reached. The back arrow instead clears those keys and closes the
 * screen.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.velderia.adapter.ImageGridAdapter;
import com.velderia.util.AlbumHelper;
import com.velderia.util.Bimp;
import com.velderia.util.ImageItem;
import com.velderia.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 选择相册ACTIVITY
 */
@SuppressLint("SdCardPath")
public class ImageGridActivity extends Activity {
	AlbumHelper helper;
	Button bt;
	List<ImageItem> dataList;
	GridView gridView;
	ImageGridAdapter adapter;
	/**
	 * The keys img_0, img_1 and so on, together with img_size, form a list: img_size is both its
	 * length and the next free slot.
	 */
	SharedPreferences sharePre = null;

	public static final String EXTRA_IMAGE_LIST = "imagelist";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		// initView must run after this line, because it hands dataList to the adapter.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(
				EXTRA_IMAGE_LIST);
		initView();
		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> list = new ArrayList<String>();
				// The adapter's map values are the selected paths, and they are saved in the map's
				// iteration order.
				Collection<String> c = adapter.map.values();
				Iterator<String> it = c.iterator();
				for (; it.hasNext();) {
					list.add(it.next());
				}

				for (int i = 0; i < list.size(); i++) {
					// The count is read again on each pass, so saving stops once the limit is hit.
					// If photoNum were 3 and img_size 2 with three images chosen, the first would
					// go to img_2, img_size would become 3, and the other two would be skipped.
					if (sharePre.getInt("img_size", 0) < BaseActivity.photoNum) {
						try {
							String path = saveBitmap(Bimp
									.revitionImageSize(list.get(i)));
							// The path goes into the slot named by the current count before the
							// count is raised, so slot indices run from 0 without gaps.
							sharePre.edit()
									.putString(
											"img_" + sharePre.getInt("img_size", 0),
											path).commit();
							sharePre.edit()
									.putInt("img_size", sharePre.getInt("img_size", 0) + 1)
									.commit();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The screen closes whether or not any image was saved.
				finish();
			}
		});
	}

	/**
	 * 初始化view视图
	 */
	private void initView() {
		ImageView back_img = (ImageView) findViewById(R.id.photo_back);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears only slots img_0 to img_2 and the counter.
				sharePre.edit().remove("img_0").commit();
				sharePre.edit().remove("img_1").commit();
				sharePre.edit().remove("img_2").commit();
				sharePre.edit().remove("img_size").commit();
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				BaseActivity.PHOTO_STATE = 30;
			}
		});
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector hides the grid's default press highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList,
				mHandler);
		gridView.setAdapter(adapter);
		// The adapter calls this with its current selection count, which keeps the "完成(n)" label
		// in step.
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				bt.setText("完成(" + count + ")");
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only redraws the grid and does not change the selection here.
				adapter.notifyDataSetChanged();
			}

		});

	}

	// 保存照片
	public String saveBitmap(Bitmap bitmap) throws FileNotFoundException {
		if (bitmap != null) {
			// A bitmap taller than it is wide is rotated 270 degrees before saving.
			int bHeight = bitmap.getHeight();
			int bWidth = bitmap.getWidth();
			System.out.println("宽 = " + bWidth + "   ,高 = " + bHeight);
			if (bHeight > bWidth) {
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				// Rotating by 270 swaps the dimensions, so a 300x400 bitmap comes out 400x300.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		}
		Log.e("", "保存图片");
		// mkdirs returns false when the folder already exists, and that result is ignored.
		File f = new File("/sdcard/kgg/");
		f.mkdirs();
		// The current time in milliseconds gives each saved file its name.
		String fileName = "/sdcard/kgg/" + System.currentTimeMillis() + ".jpg";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			// A quality of 100 is the highest JPEG quality that Bitmap.compress accepts.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			// The caller then keeps the slot free and the count unchanged.
			e.printStackTrace();
			throw e;
		} finally {
			// The stream is flushed and closed on both the success path and the failure path.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the file could be opened.
		return fileName;
	}

	/**
	 * Passed to the adapter in initView. Message 0 shows a toast with the selection limit, and any
	 * other message is ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtil.show(ImageGridActivity.this, "最多选择" + BaseActivity.photoNum + "张图片");
				break;
			}
		}

	};
}
