/*
 * Clears three image slots and an image-size entry from the "kgg" shared preferences, then offers
 * two entry points that open editors with identical extras: parents_id "sell", child_id "cuxiao"
 * and json "0". newVideo sends them to VideoActivity and newPic to NewSellEditAdvertiseActivity.
 * Every screen change, including the back image's finish, uses the same fade animations.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velderia.recorder.VideoActivity;

public class NewSellAdvertiseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newselladvertise);

		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		// Each remove is committed on its own and synchronously before the views are wired, so
		// none of these keys carries over into this screen's session.
		sharePre.edit().remove("img_0").commit();
		sharePre.edit().remove("img_1").commit();
		sharePre.edit().remove("img_2").commit();
		sharePre.edit().remove("img_size").commit();

		InitTextView();
	}

	public void newVideo(View v) {
		Intent mainIntent = new Intent(getContext(), VideoActivity.class);
		mainIntent.putExtra("parents_id", "sell");
		mainIntent.putExtra("child_id", "cuxiao");
		mainIntent.putExtra("json", "0");
		startActivity(mainIntent);
		// Called right after startActivity, so the fade applies to this launch and not to the
		// default transition.
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void newPic(View view) {
		Intent mainIntent = new Intent(getContext(), NewSellEditAdvertiseActivity.class);
		mainIntent.putExtra("parents_id", "sell");
		mainIntent.putExtra("child_id", "cuxiao");
		mainIntent.putExtra("json", "0");
		startActivity(mainIntent);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void InitTextView() {
		back_img = (ImageView) findViewById(R.id.newadvertise_back);

		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Placed after finish, so it replaces the closing transition.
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
