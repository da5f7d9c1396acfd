/*
 * Hosts a three-page swipeable screen for posting a house ad, with a title text and a sliding
 * cursor image above the pager. Tapping a title moves the pager, and each page change slides the
 * cursor and recolors the titles. The field index remembers the last selected page so the cursor
 * animation knows where to start. The newVideo and newPic handlers read the pager's current page
 * to choose the activity and the child_id extra they launch.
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

/**
 * 发布房屋广告
 */
public class NewHouseAdvertiseActivity extends BaseActivity {

	/**
	 * Title tabs; t1, t2 and t3 match pager pages 0, 1 and 2.
	 */
	private TextView t1;
	private TextView t2;
	private TextView t3;
	private ViewPager mPager; // ViewPager
	private List<View> listViews; // Tab页面列表
	/**
	 * For example, with a 1080-pixel-wide screen and a 300-pixel line image: (360 - 300) / 3 = 20.
	 */
	private int offset = 0;// 游标偏移量
	private int bmpW;// 游标宽度
	/**
	 * Width of one tab in pixels, so page n sits at currX * n.
	 */
	private int currX = 0;
	/**
	 * Last selected page. onPageSelected reads it to pick the animation's start x before
	 * overwriting it.
	 */
	private int index = 0;
	private ImageView cursor;// 游标
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(NewHouseAdvertiseActivity.this);
		
		setContentView(R.layout.activity_newhouseadvertise);

		// sharePre is not declared in this class. Each removal is committed on its own, so all
		// four keys are gone each time this screen is created.
		sharePre  =this.getSharedPreferences("kgg", MODE_PRIVATE);
		sharePre.edit().remove("img_0").commit();
		sharePre.edit().remove("img_1").commit();
		sharePre.edit().remove("img_2").commit();
		sharePre.edit().remove("img_size").commit();
		
		// InitViewPager runs before t1 to t3 and the cursor exist. That is harmless only because
		// no page change fires during setup.
		InitViewPager();
		InitImageView();
		InitTextView();
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();

		/*
		 * For Children index : 0 出租 index : 1 求租 index : 2 出售
		 */

		listViews.add(mInflater.inflate(R.layout.newadvertise, null));
		// All three pages inflate the same layout. The page count of three matches the three tabs,
		// the three cursor positions and the three launch branches.
		listViews.add(mInflater.inflate(R.layout.newadvertise, null));
		listViews.add(mInflater.inflate(R.layout.newadvertise, null));
		mPager.setAdapter(new MyPagerAdapter(listViews));
		// The page is selected before the listener is attached, so no onPageSelected call runs
		// against the still-null titles and cursor.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 发布短视频
	 * 
	 * @param v
	 */
	public void newVideo(View v) {
		// Each branch starts VideoActivity with parents_id "house" and json "0". They differ only
		// in child_id. Any page other than 0 or 1 falls to the last branch.
		if (mPager.getCurrentItem() == 0) {

			Intent mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", "house");
			mainIntent.putExtra("child_id", "chuzu");
			mainIntent.putExtra("json", "0");

			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		} else if (mPager.getCurrentItem() == 1) {
			Intent mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", "house");
			mainIntent.putExtra("child_id", "qiuzu");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			Intent mainIntent = new Intent(getContext(), VideoActivity.class);
			mainIntent.putExtra("parents_id", "house");
			mainIntent.putExtra("child_id", "chushou");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		
	}

	/**
	 * 发布图片
	 * 
	 * @param view
	 */
	public void newPic(View view) {
		// Unlike newVideo, each page opens a different editor activity, while the extras follow
		// the same pattern.
		if (mPager.getCurrentItem() == 0) {

			Intent mainIntent = new Intent(getContext(), NewHouseRentEditActivity.class);
			mainIntent.putExtra("parents_id", "house");
			mainIntent.putExtra("child_id", "chuzu");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		} else if (mPager.getCurrentItem() == 1) {
			Intent mainIntent = new Intent(getContext(), NewHouseForRentEditActivity.class);
			mainIntent.putExtra("parents_id", "house");
			mainIntent.putExtra("child_id", "qiuzu");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		} else {
			Intent mainIntent = new Intent(getContext(), NewHouseSellEditActivity.class);
			mainIntent.putExtra("parents_id", "house");
			mainIntent.putExtra("child_id", "chushou");
			mainIntent.putExtra("json", "0");
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		}
	}

	/**
	 * 初始化标题
	 */
	private void InitTextView() {
		back_img = (ImageView) findViewById(R.id.newhouseadvertise_back);
		t1 = (TextView) findViewById(R.id.newhouseadvertise_chuzu);
		t2 = (TextView) findViewById(R.id.newhouseadvertise_qiuzu);
		t3 = (TextView) findViewById(R.id.newhouseadvertise_chushou);

		// Only t1 is highlighted at start because the pager opens on page 0. The other titles keep
		// their layout color until a page change.
		t1.setTextColor(getResources().getColor(R.color.title_blue));
		t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});
		t2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		t3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(2);
			}
		});

		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen with the same fade used when opening the next screens.
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

	}

	/**
	 * 初始化游标
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		ViewGroup.LayoutParams para;
		para = cursor.getLayoutParams();
		// Sizes the cursor to one third of the screen, one tab wide.
		para.width = screenW / 3;
		cursor.setLayoutParams(para);
		// Decodes the drawable only to read its pixel width.
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.zk_line).getWidth();// 获取图片宽度
		offset = (screenW / 3 - bmpW) / 3;// 计算偏移量
		currX = screenW / 3;
		Matrix matrix = new Matrix();
		// The line sits offset / 3 inside the cursor. The animations move the whole cursor on top
		// of that, so it rests at 0 on page 0, currX on page 1 and currX * 2 on page 2.
		matrix.postTranslate(offset / 3, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Slides from the old page's x to the new one's. Going from page 0 to 2 on a 1080-pixel
		 * screen gives TranslateAnimation(0, 720, 0, 0).
		 */
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				if (index == 1) {
					animation = new TranslateAnimation(currX, 0, 0, 0);
				} else if (index == 2) {
					animation = new TranslateAnimation(currX * 2, 0, 0, 0);
				}
				t3.setTextColor(getResources().getColor(R.color.black));
				t2.setTextColor(getResources().getColor(R.color.black));
				t1.setTextColor(getResources().getColor(R.color.title_blue));

				break;
			case 1:
				if (index == 0) {
					animation = new TranslateAnimation(0, currX, 0, 0);
				} else if (index == 2) {
					animation = new TranslateAnimation(currX * 2, currX, 0, 0);
				}
				t1.setTextColor(getResources().getColor(R.color.black));
				t3.setTextColor(getResources().getColor(R.color.black));
				t2.setTextColor(getResources().getColor(R.color.title_blue));
				break;
			case 2:
				if (index == 0) {
					animation = new TranslateAnimation(0, currX * 2, 0, 0);
				} else if (index == 1) {
					animation = new TranslateAnimation(currX, currX * 2, 0, 0);
				}
				t1.setTextColor(getResources().getColor(R.color.black));
				t2.setTextColor(getResources().getColor(R.color.black));
				t3.setTextColor(getResources().getColor(R.color.title_blue));
				break;
			}
			// Updated only after the switch, because every branch compares against the previous
			// page.
			index = arg0;
			// Fill-after keeps the cursor at the end position after the 300 ms slide instead of
			// jumping back.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}

	/**
	 * Supplies this activity as the Context used by newVideo and newPic to build their Intents.
	 */
	@Override
	protected Context getContext() {
		return NewHouseAdvertiseActivity.this;
	}
	
	@Override
	public void showProgress(boolean isShow) {
		// Does nothing while Layout_progress is null. Otherwise it shows the view or removes it
		// from layout with GONE.
		if (Layout_progress != null) 
			if(isShow){Layout_progress.setVisibility(View.VISIBLE);}else{Layout_progress.setVisibility(View.GONE);}
	}
}
