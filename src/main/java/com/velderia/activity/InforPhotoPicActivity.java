/*
 * Builds one ImageView per address in the "url" extra, loads each with setImageDownLoading and
 * pages through them in a ViewPager. A page listener keeps the counter in step with the page
 * shown, counting from 1.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderia.adapter.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ad's pictures (the "url" list extra) one page each, with "n/total" above them.
 */
public class InforPhotoPicActivity extends BaseActivity{

	private ViewPager mPager;
	private TextView numText;
	private ArrayList<String> urls;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inforphotopic);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		back_img = (ImageView) findViewById(R.id.photo_back);
		back_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		numText = (TextView) findViewById(R.id.photo_text_num);
		
		urls = getIntent().getStringArrayListExtra("url");
		List<View> listViews = new ArrayList<View>();
		// Every picture starts loading when the screen opens. Each http address gets its own
		// download thread, and local paths are decoded at once.
		for (int i = 0; i < urls.size(); i++) {
			ImageView img = new ImageView(this);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// false sets the bitmap as the image, so FIT_CENTER scales it. As a background it
			// would be stretched instead.
			setImageDownLoading(urls.get(i), img, false);
			listViews.add(img);
		}
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setNum(position);
			}
		});
		// onPageSelected does not fire for the first page, so the counter is set by hand. With
		// three pictures it shows "1/3", and page index 2 later shows "3/3".
		setNum(0);
	}

	private void setNum(int position) {
		// An empty list shows "0/0" instead of "1/0".
		numText.setText(urls.isEmpty() ? "0/0" : (position + 1) + "/" + urls.size());
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
