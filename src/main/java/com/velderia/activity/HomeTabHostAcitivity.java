/*
 * Builds a four-tab home screen in which each tab starts its own activity from an Intent. The tab
 * host's indicators are left empty, so switching happens through four custom LinearLayout buttons.
 * Their shared click handler selects a tab by its tag and then calls setImages to repaint the
 * buttons. Inside each button, child 0 is a ViewGroup whose own child 0 is a marker shown only for
 * the selected tab and whose child 1 takes a plain or highlighted background. Analytics session
 * calls are paired in onResume and onPause.
 */
package com.velderia.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.umeng.analytics.MobclickAgent;

public class HomeTabHostAcitivity extends TabActivity implements View.OnClickListener {

	/**
	 * Filled in onCreate from getTabHost and used afterwards by onClick to switch tabs.
	 */
	public TabHost main_TabHost;
	/**
	 * These tags are given to newTabSpec and later to setCurrentTabByTag, so each pair must match
	 * exactly or the switch finds no tab.
	 */
	public final String MAIN_MORE = "main_more";
	public final String MAIN_NEW = "main_new";
	public final String MAIN_ADWARE = "main_adware";
	public final String MAIN_SET = "main_set";

	private LinearLayout main_more, main_new, main_adware, main_set;
	/**
	 * Plain backgrounds, applied to every button that is not selected.
	 */
	private Drawable moreButtonBg, newButtonBg, adwareButtonBg, setButtonBg;
	/**
	 * Versions with a trailing underscore load the "blue" resources and go only on the selected
	 * button.
	 */
	private Drawable moreButtonBg_, newButtonBg_, adwareButtonBg_,
			setButtonBg_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabhost);
		main_TabHost = getTabHost();

		// The four button ids are the same ids that onClick switches on, which is how a click maps
		// to a tab.
		main_more = (LinearLayout) findViewById(R.id.main_Location);
		main_new = (LinearLayout) findViewById(R.id.main_Release);
		main_adware = (LinearLayout) findViewById(R.id.main_advertiseList);
		main_set = (LinearLayout) findViewById(R.id.main_set);

		moreButtonBg = this.getResources().getDrawable(
				R.drawable.tab_location);
		moreButtonBg_ = this.getResources().getDrawable(
				R.drawable.tab_locationblue);
		newButtonBg = this.getResources().getDrawable(
				R.drawable.tab_fabu);
		newButtonBg_ = this.getResources().getDrawable(
				R.drawable.tab_fabublue);
		adwareButtonBg = this.getResources().getDrawable(
				R.drawable.tab_yifa);
		adwareButtonBg_ = this.getResources().getDrawable(
				R.drawable.tab_yifablue);
		setButtonBg = this.getResources().getDrawable(
				R.drawable.tab_set);
		setButtonBg_ = this.getResources().getDrawable(
				R.drawable.tab_setblue);

		// TabSpec(String tag)：Tag是这个标签页的标识，后面的实现用到 tag作为标志
		// setIndicator(CharSequence label,Drawable icon)：这个标签页的标题和图标
		// setContent(Intent intent)：标签页被选中后，展现的内容
		main_TabHost.addTab(main_TabHost
				.newTabSpec(MAIN_MORE)
				.setIndicator(null, null)
				.setContent(
						new Intent(HomeTabHostAcitivity.this,
								MoreAdvertiseActivity.class)));
		// Tabs are numbered in the order they are added: MAIN_MORE is 0, MAIN_NEW 1, MAIN_ADWARE
		// 2, MAIN_SET 3.
		main_TabHost
				.addTab(main_TabHost
						.newTabSpec(MAIN_NEW)
						.setIndicator(null, null)
						.setContent(
								new Intent(HomeTabHostAcitivity.this,
										NewAdvertiseActivity.class)));
		main_TabHost.addTab(main_TabHost
				.newTabSpec(MAIN_ADWARE)
				.setIndicator(null, null)
				.setContent(
						new Intent(HomeTabHostAcitivity.this,
								AdvertiseListActivity.class)));
		main_TabHost.addTab(main_TabHost
				.newTabSpec(MAIN_SET)
				.setIndicator(null, null)
				.setContent(
						new Intent(HomeTabHostAcitivity.this,
								SettingActivity.class)));

		// Index 0 is the MAIN_MORE tab because it was added first.
		main_TabHost.setCurrentTab(0);
		// All four buttons share this activity as their listener, so one switch in onClick handles
		// every click.
		main_more.setOnClickListener(this);
		main_new.setOnClickListener(this);
		main_adware.setOnClickListener(this);
		main_set.setOnClickListener(this);
		// Asks the analytics SDK to refresh its online configuration each time the activity is
		// created.
		MobclickAgent.updateOnlineConfig(this);
	}

	/*
	 * 高亮选中的标签按钮，其余按钮恢复原图
	 */
	public void setImages(int index) {
		((ViewGroup) main_more.getChildAt(0)).getChildAt(0)
				.setVisibility(View.INVISIBLE);
		((ViewGroup) main_new.getChildAt(0)).getChildAt(0)
				.setVisibility(View.INVISIBLE);
		((ViewGroup) main_adware.getChildAt(0)).getChildAt(0)
				.setVisibility(View.INVISIBLE);
		((ViewGroup) main_set.getChildAt(0)).getChildAt(0)
				.setVisibility(View.INVISIBLE);

		// Every marker was hidden just above, so only the chosen button's marker ends up visible.
		// For example, setImages(2) hides all four markers, puts the highlighted background on the
		// adware button and plain ones on the rest, then shows the adware marker. An index outside
		// 0 to 3 leaves every marker hidden and all backgrounds unchanged.
		if (index == 0) {
			((ViewGroup) main_more.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(moreButtonBg_);
			((ViewGroup) main_new.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(newButtonBg);
			((ViewGroup) main_adware.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(adwareButtonBg);

			((ViewGroup) main_set.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(setButtonBg);
			((ViewGroup) main_more.getChildAt(0)).getChildAt(0)
					.setVisibility(View.VISIBLE);
		}
		if (index == 1) {
			((ViewGroup) main_more.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(moreButtonBg);
			((ViewGroup) main_new.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(newButtonBg_);
			((ViewGroup) main_adware.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(adwareButtonBg);

			((ViewGroup) main_set.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(setButtonBg);
			((ViewGroup) main_new.getChildAt(0)).getChildAt(0)
					.setVisibility(View.VISIBLE);
		}
		if (index == 2) {
			((ViewGroup) main_more.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(moreButtonBg);
			((ViewGroup) main_new.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(newButtonBg);
			((ViewGroup) main_adware.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(adwareButtonBg_);

			((ViewGroup) main_set.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(setButtonBg);
			((ViewGroup) main_adware.getChildAt(0)).getChildAt(0)
					.setVisibility(View.VISIBLE);
		}
		if (index == 3) {
			((ViewGroup) main_more.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(moreButtonBg);
			((ViewGroup) main_new.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(newButtonBg);
			((ViewGroup) main_adware.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(adwareButtonBg);

			((ViewGroup) main_set.getChildAt(0)).getChildAt(1)
					.setBackgroundDrawable(setButtonBg_);
			((ViewGroup) main_set.getChildAt(0)).getChildAt(0)
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only passes through to the superclass.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/*
	 * onClick(View v) 监听函数，当有单击按钮事件时，触发
	 */
	@Override
	public void onClick(View v) {
		// Any view id not listed falls through the switch and does nothing.
		switch (v.getId()) {
		case R.id.main_Location:
			main_TabHost.setCurrentTabByTag(MAIN_MORE);
			// The index given to setImages must match the tab's position in the order tabs were
			// added, or the highlight lands on the wrong button.
			setImages(0);// 将第一个按钮设为目前使用按钮。
			break;

		case R.id.main_Release:
			main_TabHost.setCurrentTabByTag(MAIN_NEW);
			setImages(1);// 将第二个按钮设为目前使用按钮。
			break;

		case R.id.main_advertiseList:
			main_TabHost.setCurrentTabByTag(MAIN_ADWARE);
			setImages(2);// 将第三个按钮设为目前使用按钮。
			break;

		case R.id.main_set:
			main_TabHost.setCurrentTabByTag(MAIN_SET);
			setImages(3);// 将第四个按钮设为目前使用按钮。
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause, so the analytics session covers only the
		// time the screen is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
