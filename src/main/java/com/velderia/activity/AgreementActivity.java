/*
 * Shows the agreement page in a WebView, loaded from the URL saved under "xieyi_url" in the "kgg"
 * preferences; the back image closes the screen with a fade.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;

public class AgreementActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		sharePre=getSharedPreferences("kgg", Context.MODE_PRIVATE);
		back_img=(ImageView)findViewById(R.id.agreement_back);
		back_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		WebView webView=(WebView)findViewById(R.id.agreement_webview);
		
		String xieyi_url=sharePre.getString("xieyi_url", "-");
		System.out.println("xieyi_url = "+xieyi_url);
		// "-" is the default when no URL is saved, and then nothing is loaded.
		if(!xieyi_url.equals("-")) webView.loadUrl(xieyi_url);
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
