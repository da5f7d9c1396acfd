/*
 * Static screen that shows the activity_shenqing layout and registers with MyApplication; its only
 * action is the back image, which closes it with a fade. showProgress is empty, so progress
 * requests do nothing here.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ShenqingActivity extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_shenqing);
		back_img = (ImageView) findViewById(R.id.shenqing_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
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
