/*
 * Loads a web page whose address is read from the "kgg" preferences into a WebView, with a back
 * button that closes the screen with a fade. Nothing here posts to the server, so showProgress is
 * left empty.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * 关于我们: the page whose URL is kept in preferences under "gywm_url".
 */
public class AboutActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// sharePre is the protected field from BaseActivity. It must be assigned before the
		// getString call below, which would otherwise fail on a null field.
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		back_img = (ImageView) findViewById(R.id.about_back);
		back_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		WebView webView = (WebView) findViewById(R.id.about_webview);
		
		// "-" marks a missing URL; the WebView then stays blank.
		String gywm_url = sharePre.getString("gywm_url", "-");
		if (!gywm_url.equals("-")) webView.loadUrl(gywm_url);
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
