/*
 * Shows a two-tab screen in which a ViewPager holds two copies of one layout, with two tab labels
 * and an underline cursor that slides between half-screen slots. onCreate clears the same four
 * preference keys as the sell screen, then builds the pager, sizes the cursor and wires the
 * labels; the existing comment gives the order these need. mPager's current page is the state that
 * newVideo and newPic read. Page 0 sends child_id "tigong" and page 1 sends "zhao". For pictures,
 * page 0 opens NewServiceEditActivity and page 1 opens NewServiceFindEditActivity. The page
 * listener recolours the labels and animates the cursor by currX.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderia.adapter.MyPagerAdapter;
import com.velderia.recorder.VideoActivity;

import java.util.ArrayList;
import java.util.List;

public class NewServiceAdvertiseActivity extends BaseActivity {

	private ViewPager mPager;// 页卡内容
	private List<View> listViews; // Tab页面列表
	private TextView t1, t2;// 页卡头标
	private ImageView cursor;// 动画图片
	/**
	 * Width of the zk_line bitmap, read once in InitImageView to centre the line in its slot.
	 */
	private int bmpW;// 动画图片宽度
	/**
	 * Left margin that centres the line inside a half-screen slot, applied once through the image
	 * matrix.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Distance the cursor moves between tabs, equal to half the screen width.
	 */
	private int currX = 0;

	/**
	 * Activity被创建时调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newserviceadvertise);

		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		sharePre.edit().remove("img_0").commit();
		sharePre.edit().remove("img_1").commit();
		sharePre.edit().remove("img_2").commit();
		sharePre.edit().remove("img_size").commit();

		// Order matters. The tab click listeners use mPager, and the page listener uses the currX
		// set by InitImageView.
		InitViewPager();
		InitImageView();
		InitTextView();
	}

	// 初始化ViewPager
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// 将要分页显示的View装入数组中
		listViews.add(mInflater.inflate(R.layout.newadvertise, null));
		// Both pages use the same layout, so what differs between tabs is only the extras and
		// target chosen from getCurrentItem.
		listViews.add(mInflater.inflate(R.layout.newadvertise, null));

		PagerAdapter mPagerAdapter = new MyPagerAdapter(listViews);
		mPager.setAdapter(mPagerAdapter);
		// 设置当前页面
		mPager.setCurrentItem(0);

		// 设置页面切换时的监听器
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	public void newVideo(View v) {
		// Page 0 maps to "tigong" and any other page maps to "zhao".
		if (mPager.getCurrentItem() == 0) {
			Intent mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", "servise");
			mainIntent.putExtra("child_id", "tigong");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			Intent mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", "servise");
			mainIntent.putExtra("child_id", "zhao");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	public void newPic(View view) {
		if (mPager.getCurrentItem() == 0) {
			// The two tabs open different picture editors, not just different extras.
			Intent mainIntent = new Intent(getContext(), NewServiceEditActivity.class);
			mainIntent.putExtra("parents_id", "servise");
			mainIntent.putExtra("json", "0");
			mainIntent.putExtra("child_id", "tigong");
			startActivity(mainIntent);
			this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			Intent mainIntent = new Intent(getContext(), NewServiceFindEditActivity.class);
			mainIntent.putExtra("parents_id", "servise");
			mainIntent.putExtra("child_id", "zhao");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void InitTextView() {
		back_img = (ImageView) findViewById(R.id.newadvertise_back);
		t1 = (TextView) findViewById(R.id.newadvertise_tigong);
		t2 = (TextView) findViewById(R.id.newadvertise_zhao);
		// Page 0 is selected before the listener exists, so the first label gets its highlight
		// colour here, by hand.
		t1.setTextColor(getResources().getColor(R.color.title_blue));

		t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the page actually changes, the pager calls onPageSelected, which moves the
				// cursor and swaps the colours.
				mPager.setCurrentItem(0);
			}
		});
		t2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		// The bitmap is decoded only to read its width.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.zk_line).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		ViewGroup.LayoutParams para = cursor.getLayoutParams();
		// The cursor is half the screen wide, one slot per page, so the shifted line shows whole.
		para.width = screenW / 2;
		cursor.setLayoutParams(para);
		// For example, a 1080-pixel screen with a 200-pixel line gives a 540-pixel cursor, offset
		// (540 - 200) / 2 = 170 and currX 540.
		offset = (screenW / 2 - bmpW) / 2;
		currX = screenW / 2;

		Matrix matrix = new Matrix();
		// The animations move the whole cursor on top of this: 0 on page 0, currX on page 1.
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				// Both cases slide between the fixed offsets 0 and currX, measured from the
				// cursor's laid-out position. Switching between the two pages therefore starts
				// each slide where the previous one ended.
				animation = new TranslateAnimation(currX, 0, 0, 0);
				t2.setTextColor(getResources().getColor(R.color.black));
				t1.setTextColor(getResources().getColor(R.color.title_blue));
				break;
			case 1:
				animation = new TranslateAnimation(0, currX, 0, 0);
				t1.setTextColor(getResources().getColor(R.color.black));
				t2.setTextColor(getResources().getColor(R.color.title_blue));
				break;
			}
			// Without fill-after, the cursor would snap back to slot 0 once the 300 ms slide
			// finished.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		/**
		 * Left empty, so the cursor moves only on a final selection and does not follow drag
		 * progress.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
		// Showing or hiding does nothing when Layout_progress is null.
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
}
