/*
 * Shows a two-page menu for posting, with two tab labels and an underline cursor that slides
 * between the halves of the screen as pages change. newVideo opens the video recorder and newPic
 * opens an edit form, each for the current page, passing the parent id, child id and json "0".
 * Subclasses reuse all of this by replacing the protected layout, tab ids, id strings and form
 * classes; their field initialisers run before onCreate reads them.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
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

public class NewErShouAdvertiseActivity extends BaseActivity {
	
	private ViewPager mPager;
	private List<View> listViews;
	private ImageView cursor;// 动画图片
	private TextView t1, t2;
	private int bmpW;// 动画图片宽度
	private int offset = 0;// 动画图片偏移量
	private int currX = 0;//当前偏移量
	// What the job and event menus (subclasses) change: layout, tab ids, ids sent and forms opened.
	protected int layout = R.layout.activity_newershouadvertise, tab1 = R.id.newadvertise_buy, tab2 = R.id.newadvertise_sell;
	/**
	 * parents goes out as parents_id; child1 goes with page 0 and child2 with page 1.
	 */
	protected String parents = "ershou", child1 = "sell", child2 = "buy";
	protected Class<?> form1 = NewErshouSellEditActivity.class, form2 = NewErshouBuyEditActivity.class;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(layout);
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		//清理缓存在本地的图片
		sharePre.edit().remove("img_0").commit();
		sharePre.edit().remove("img_1").commit();
		sharePre.edit().remove("img_2").commit();
		sharePre.edit().remove("img_size").commit();
		// InitImageView must run before any page change, because onPageSelected uses the currX it
		// computes.
		InitViewPager();
		InitImageView();
		InitTextView();
	}

	/**
	 * 初始化viewPage
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);

		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// Both pages inflate the same layout; only the page index decides which ids and form the
		// buttons use.
		listViews.add(mInflater.inflate(R.layout.newadvertise, null));
		listViews.add(mInflater.inflate(R.layout.newadvertise, null));

		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		// The listener moves the cursor and recolours the tabs on each page change.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Index 0 sends child_id child1 ("sell") and any other index sends child2 ("buy"). json "0" marks a new post
	 * with nothing to prefill.
	 */
	public void newVideo(View v) {
		// Both branches open the same recorder; only child_id differs.
		if(mPager.getCurrentItem()==0){
			Intent mainIntent = null;
			mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", parents);
			mainIntent.putExtra("child_id", child1);
			mainIntent.putExtra("json", "0");

			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}else{
			Intent mainIntent = null;
			mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", parents);
			mainIntent.putExtra("child_id", child2);
			mainIntent.putExtra("json", "0");

			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}
	
	/**
	 * Page 0 opens form1 (the sell form) and any other page opens form2 (the buy form). Both get json "0", so they
	 * start empty.
	 */
	public void newPic(View view) {
		if(mPager.getCurrentItem()==0){
			Intent mainIntent = null;
			mainIntent = new Intent(getContext(), form1);
			mainIntent.putExtra("parents_id", parents);
			mainIntent.putExtra("json", "0");
			mainIntent.putExtra("child_id", child1);
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}else{
			Intent mainIntent = null;
			mainIntent = new Intent(getContext(), form2);
			mainIntent.putExtra("parents_id", parents);
			mainIntent.putExtra("child_id", child2);
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}
	
	/**
	 * 初始化头标
	 */
	private void InitTextView() {
		back_img = (ImageView) findViewById(R.id.newadvertise_back);
		t1 = (TextView) findViewById(tab1);
		t2 = (TextView) findViewById(tab2);
		// Page 0 is shown first, so its tab starts highlighted; after that the page listener
		// recolours both tabs.
		t1.setTextColor(getResources().getColor(R.color.title_blue));
		t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab t1 selects page 0 and t2 selects page 1. An actual change of page fires
				// onPageSelected, which animates the cursor.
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
				// The back arrow closes only this screen, with no exit dialog.
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	/**
	 * 初始化动画
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		ViewGroup.LayoutParams para = cursor.getLayoutParams();
		// The cursor spans half the screen, which is one tab's width.
		para.width = screenW/2;
		// Only the width is read from the decoded zk_line bitmap.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.zk_line)
				.getWidth();
		// Integer maths. With screenW 1080 and bmpW 200: offset = (540 - 200) / 2 = 170, currX =
		// 540, and the line is centred 170 inside the cursor. The animations move the whole
		// cursor on top of that: 0 on page 0, currX on page 1.
		offset = (screenW/2 - bmpW) / 2;
		currX = screenW/2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}
	
	@Override
	protected Context getContext() {
		return NewErShouAdvertiseActivity.this;
	}

	@Override
	public void showProgress(boolean flag) {
		if(Layout_progress!=null){
			if (flag) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Declared as an inner class so it can reach the cursor, the tabs and currX.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				// With a 1080 px screen, currX is 540. Going to page 0 slides the cursor from 540
				// back to 0, and going to page 1 slides it from 0 to 540, relative to its laid-out
				// position; each slide lasts 300 ms.
				animation = new TranslateAnimation(currX, 0, 0, 0);
				t2.setTextColor(getResources().getColor(R.color.black));
				t1.setTextColor(getResources().getColor(R.color.title_blue));
				break;
			case 1:
				animation = new TranslateAnimation(0, currX, 0, 0);
				t1.setTextColor(getResources().getColor(R.color.black));
				t2.setTextColor(getResources().getColor(R.color.title_blue));
				break;
			default:
				break;
			}
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

}
