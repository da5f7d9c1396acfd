/*
 * Works on a numbered list in the "kgg" preferences: img_size holds the count, and img_0 up to
 * img_(count-1) hold the paths. The slot named by the "ID" extra is shown full size. Exit changes
 * nothing, while delete closes the gap in the list and reports the removed slot through index.
 */
package com.velderia.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Shows the saved photo img_<ID> of prefs "kgg". Deleting it moves the later photos down one slot
 * and sets index, so the form redraws its thumbnails in onRestart.
 */
public class PhotoPicActivity extends BaseActivity {
	/** 删除的图片位置；-1 表示没有删除 */
	public static int index = -1;
	private int id;
	private ImageView imageView;
	private Button exit_btn, del_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_photopic);
		// Nothing else resets index, so it is cleared on every opening.
		index = -1;
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		// ID defaults to 0, the first slot, when the extra is missing.
		id = getIntent().getIntExtra("ID", 0);
		imageView = (ImageView) findViewById(R.id.image);
		// A missing slot gives the path "-", which decodeFile cannot read, so the view stays
		// empty.
		imageView.setImageBitmap(BitmapFactory.decodeFile(sharePre.getString("img_" + id, "-")));

		exit_btn = (Button) findViewById(R.id.photo_bt_exit);
		exit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoPicActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		del_btn = (Button) findViewById(R.id.photo_bt_del);
		del_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = sharePre.getInt("img_size", 0);
				// img_(id+1).. move down one slot, the last slot is removed
				for (int i = id; i < size - 1; i++) {
					// For size 3 and id 0, img_0 gets img_1's path and img_1 gets img_2's, then
					// img_2 is removed and img_size becomes 2. Each step commits on its own.
					sharePre.edit().putString("img_" + i, sharePre.getString("img_" + (i + 1), "-")).commit();
				}
				sharePre.edit().remove("img_" + (size - 1)).commit();
				sharePre.edit().putInt("img_size", size - 1).commit();
				index = id;
				PhotoPicActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
