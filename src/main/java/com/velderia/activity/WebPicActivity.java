/*
 * Shows a fixed image page in a WebView inside the agreement layout, with an empty title, loaded
 * once in onCreate. The back image closes the screen with a fade.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class WebPicActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen is not passed to MyApplication.addActivity.
		setContentView(R.layout.activity_agreement);
		sharePre = this.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		titleText = (TextView) findViewById(R.id.agreement_title);
		titleText.setText("");
		back_img = (ImageView) findViewById(R.id.agreement_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		// No WebView settings are changed before loading, so the page runs with the default
		// settings, where JavaScript is off.
		WebView webView = (WebView) findViewById(R.id.agreement_webview);
		webView.loadUrl(
				"http://www.adapp.example/k_adware/api/Ware/Image.json?images=job/job_26_0_1404983649.jpg,job/job_26_1_1404983649.jpg,job/job_26_2_1404983649.jpg");
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
